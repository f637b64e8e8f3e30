/*
 * Reports whether a number is zero by its double value; null counts as not zero.
 */
package kd.tmc.fpm.common.utils;

/**
 * 数值工具
 */
public class NumberUtils {
	public static boolean equalsZero(Number value) {
		return value != null && value.doubleValue() == 0;
	}
}

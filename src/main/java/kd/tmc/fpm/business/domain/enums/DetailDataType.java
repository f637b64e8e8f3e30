/*
 * Tells detail dimension values that hold amounts from those that hold text.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度数据类型
 */
public enum DetailDataType {
	AMOUNT, TEXT
}

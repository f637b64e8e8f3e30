/*
 * Parses JSON into an object by filling its fields directly rather than through setters. Null,
 * empty or whitespace-only text returns null without parsing.
 */
package kd.tmc.fpm.common.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

/**
 * JSON序列化工具
 */
public class FpmSerializeUtil {
	/**
	 * 按字段反序列化，空文本返回null
	 */
	public static <T> T deserialize(String text, Class<T> clazz) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return JSON.parseObject(text, clazz, JSONReader.Feature.FieldBased);
	}
}

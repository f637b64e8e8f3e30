/* Stand-in for the maker's base library: emptiness checks. */
package kd.tmc.fbp.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Only null and empty strings, collections or maps count as empty.
 */
public class EmptyUtil {
	public static boolean isEmpty(Object value) {
		return value == null || value instanceof String && ((String) value).isEmpty()
				|| value instanceof Collection && ((Collection<?>) value).isEmpty()
				|| value instanceof Map && ((Map<?, ?>) value).isEmpty();
	}

	public static boolean isNoEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}
}

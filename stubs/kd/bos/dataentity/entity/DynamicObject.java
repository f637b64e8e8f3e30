/* Stand-in for the host platform's data row: a row of the stand-in data file. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {
	private final Map<String, Object> values;

	public DynamicObject(Map<String, Object> values) {
		this.values = values;
	}

	// "a.b" walks nested objects
	public Object get(String name) {
		Object value = values;
		for (String part : name.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
		}
		return value;
	}

	// a nested object stands for its id
	public Object getValue(String name) {
		Object value = get(name);
		return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
	}

	public long getLong(String name) {
		Object value = getValue(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public String getString(String name) {
		Object value = getValue(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}
}

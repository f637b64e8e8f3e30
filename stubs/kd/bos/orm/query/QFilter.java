/* Stand-in for the host platform's query filter: "=" and "in" conditions joined by and. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[]{property, cp, value});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	public boolean test(DynamicObject row) {
		for (Object[] condition : conditions) {
			Object value = condition[2];
			// In this stub any operator other than "in" is tested as equality, while the
			// platform's QFilter also handles comparisons such as ">" and "like".
			Collection<?> values = "in".equals(condition[1]) ? (value instanceof Collection ? (Collection<?>) value
					: Arrays.asList((Object[]) value)) : Arrays.asList(value);
			Object rowValue = normalize(row.getValue((String) condition[0]));
			if (values.stream().noneMatch(v -> Objects.equals(normalize(v), rowValue))) {
				return false;
			}
		}
		return true;
	}

	private static Object normalize(Object value) {
		return value instanceof Integer ? Long.valueOf((Integer) value) : value;
	}
}

/* Stand-in for the maker's base library: list splitting. */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
	public static <T> List<List<T>> splitList(List<T> list, int size) {
		List<List<T>> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i += size) {
			result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return result;
	}
}

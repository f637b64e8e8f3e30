/*
 * Holds an insertion-ordered map from dimension id to member value, so a combination of members
 * can serve as a key in hash maps and sets. Equality and hash code come from the map contents
 * only, so two beans filled in a different order are still equal. copy gives a separate map that
 * refers to the same member objects.
 */
package kd.tmc.fpm.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度ID到成员值的组合，可作为索引键
 */
public class DimensionInfoBean {
	private final Map<Long, Object> memberMap = new LinkedHashMap<>();

	/**
	 * Changing a bean that is already stored as a hash key changes its hash code, and lookups with
	 * it then miss.
	 */
	public void put(Long dimensionId, Object member) {
		memberMap.put(dimensionId, member);
	}

	public Object getMemberByDimensionId(Long dimensionId) {
		return memberMap.get(dimensionId);
	}

	public DimensionInfoBean copy() {
		DimensionInfoBean copy = new DimensionInfoBean();
		copy.memberMap.putAll(memberMap);
		return copy;
	}

	/**
	 * Map.replace changes only a key that is already present; a dimension that is absent is not
	 * added.
	 */
	public void replaceValueIfContains(Long dimensionId, Object member) {
		memberMap.replace(dimensionId, member);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DimensionInfoBean && memberMap.equals(((DimensionInfoBean) o).memberMap);
	}

	@Override
	public int hashCode() {
		return memberMap.hashCode();
	}
}

/*
 * Maps offset states to stored codes; checkOffset is true only for the OFFSET code and false for
 * null.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 内部抵消状态
 */
public enum InternalOffsetStateType {
	NOT_OFFSET("0"), OFFSET("1");

	private final String val;

	InternalOffsetStateType(String val) {
		this.val = val;
	}

	public static boolean checkOffset(String state) {
		return OFFSET.val.equals(state);
	}
}

/*
 * Holds plan status constants with their stored code values.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划状态
 */
public enum ReportStatus {
	ENABLE("1");

	private final String val;

	ReportStatus(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}

/*
 * Tells fixed templates from detail templates and offers a test for detail.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板类型：固定、明细
 */
public enum TemplateType {
	FIXED, DETAIL;

	public boolean isDetail() {
		return this == DETAIL;
	}
}

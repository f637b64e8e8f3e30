/*
 * Names the kinds of detail dimension a template column can carry.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度类型
 */
public enum DetailDimType {
	PLAN_AMOUNT, SUBJECT_FLOW, REMARK
}

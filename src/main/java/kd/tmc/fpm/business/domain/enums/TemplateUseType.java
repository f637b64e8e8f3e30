/*
 * Tells templates used for reporting from those used for statistics.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板用途：编报、统计
 */
public enum TemplateUseType {
	REPORT, STATISTIC
}

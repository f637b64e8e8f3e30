/*
 * Lists period granularities, including the mixed kinds used by combined queries.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期间类型；MIX、MIX_DETAIL为合并查询的混合期间及其明细
 */
public enum PeriodType {
	YEAR, QUARTER, MONTH, MONTH_WEEK, YEAR_WEEK, MIX, MIX_DETAIL
}

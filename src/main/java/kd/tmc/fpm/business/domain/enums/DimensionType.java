/*
 * Lists dimension kinds in analysis order and flags the system's preset main dimensions; helper
 * methods test for organisation, period and currency kinds.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度类型，按分析维度顺序排列；主维度为体系预置维度，DETAIL为明细列
 */
public enum DimensionType {
	/**
	 * Declaration order matters because getAnalyseDimOrder returns the ordinal, so reordering
	 * these constants changes the analysis order.
	 */
	ORG(true), PERIOD(true), SUBJECTS(true), CURRENCY(true), COMPANY(true), SETTLEMENT_TYPE(true), CUSTOM(false), METRIC(false), DETAIL(false);

	private final boolean main;

	DimensionType(boolean main) {
		this.main = main;
	}

	public boolean isOrgDim() {
		return this == ORG;
	}

	public boolean isPeriodDim() {
		return this == PERIOD;
	}

	public boolean isCurrencyDim() {
		return this == CURRENCY;
	}

	public boolean isDefaultCompareMainDimension() {
		return main;
	}

	public int getAnalyseDimOrder() {
		return ordinal();
	}
}

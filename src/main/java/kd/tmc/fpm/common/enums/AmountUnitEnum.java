/*
 * Lists amount units, each holding as a BigDecimal how many yuan one unit stands for; for example,
 * TEN_THOUSAND holds 10000.
 */
package kd.tmc.fpm.common.enums;

import java.math.BigDecimal;

/**
 * 金额单位及其对应的元数
 */
public enum AmountUnitEnum {
	YUAN(1), THOUSAND(1000), TEN_THOUSAND(10000), MILLION(1000000), HUNDRED_MILLION(100000000);

	private final BigDecimal unit;

	AmountUnitEnum(long unit) {
		this.unit = BigDecimal.valueOf(unit);
	}

	public BigDecimal getUnit() {
		return unit;
	}
}

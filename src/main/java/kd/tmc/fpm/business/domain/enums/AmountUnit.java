/*
 * Lists amount units and maps each one to the common AmountUnitEnum constant with the same name.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额单位
 */
public enum AmountUnit {
	YUAN, THOUSAND, TEN_THOUSAND, MILLION, HUNDRED_MILLION;

	public static AmountUnitEnum convert(AmountUnit amountUnit) {
		return AmountUnitEnum.valueOf(amountUnit.name());
	}
}

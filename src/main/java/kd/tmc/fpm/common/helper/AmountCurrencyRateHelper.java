/*
 * Converts an amount between units: it multiplies by the source factor, divides by the target
 * factor and rounds half up to six decimals. For example, 310 YUAN to THOUSAND gives 0.310000.
 * When both units are the same, the amount comes back unchanged and unrounded.
 */
package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额换算
 */
public class AmountCurrencyRateHelper {
	/**
	 * 金额从一个金额单位换算到另一个，保留6位小数
	 */
	public static BigDecimal convertAmt(BigDecimal amount, AmountUnitEnum fromUnit, AmountUnitEnum toUnit) {
		if (fromUnit == toUnit) {
			return amount;
		}
		return amount.multiply(fromUnit.getUnit()).divide(toUnit.getUnit(), 6, RoundingMode.HALF_UP);
	}
}

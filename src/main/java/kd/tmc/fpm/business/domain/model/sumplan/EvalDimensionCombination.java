/*
 * Wraps a list of dimension values so that rows with equal values compare equal and hash alike,
 * which lets the wrapper serve as a grouping key. The factory takes values in the row's dimension
 * order.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 数据的维度值组合，可作为分组键
 */
public class EvalDimensionCombination {
	private final List<Object> dimValList;

	private EvalDimensionCombination(List<Object> dimValList) {
		this.dimValList = dimValList;
	}

	/**
	 * 满足条件的维度及非金额类明细维度的值组合
	 */
	public static EvalDimensionCombination getEvalDimensionCombinationWithDetailDim(ReportData reportData, Predicate<TemplateDim> predicate) {
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < reportData.getDimList().size(); i++) {
			TemplateDim templateDim = reportData.getDimList().get(i);
			// Keeps dimensions that pass the predicate, except amount-type detail columns;
			// dimensions with a null detail data type are kept. Example: if ORG, PERIOD, a text
			// remark and an amount column all pass, the key holds three values.
			if (predicate.test(templateDim) && templateDim.getDetailDataType() != DetailDataType.AMOUNT) {
				values.add(reportData.getDimValList().get(i));
			}
		}
		return new EvalDimensionCombination(values);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EvalDimensionCombination && dimValList.equals(((EvalDimensionCombination) o).dimValList);
	}

	@Override
	public int hashCode() {
		return dimValList.hashCode();
	}
}

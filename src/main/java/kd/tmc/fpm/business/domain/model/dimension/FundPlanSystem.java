/*
 * Groups a plan system's dimensions and report period types and offers lookups over them. Main
 * dimensions are those whose type is flagged main in DimensionType, and the by-type and by-id
 * dimension lookups search only these. A custom, metric or detail dimension is therefore never
 * found there. Every lookup returns the first match or null.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 资金计划体系：维度与编报类型
 */
public class FundPlanSystem {
	private Long id;
	// 数据是否存放在多维库
	private boolean multiDim;
	private List<Dimension> dimList;
	private List<ReportPeriodType> reportTypeList;

	public FundPlanSystem(Long id, boolean multiDim, List<Dimension> dimList, List<ReportPeriodType> reportTypeList) {
		this.id = id;
		this.multiDim = multiDim;
		this.dimList = dimList;
		this.reportTypeList = reportTypeList;
	}

	public Long getId() {
		return id;
	}

	public boolean isMultiDim() {
		return multiDim;
	}

	public List<Dimension> getDimList() {
		return dimList;
	}

	/**
	 * Recomputed from dimList on every call, so changes to that list show at once; each lookup
	 * below pays for this filtering.
	 */
	public List<Dimension> getMainDimList() {
		return dimList.stream().filter(dim -> dim.getDimType().isDefaultCompareMainDimension()).collect(Collectors.toList());
	}

	public List<ReportPeriodType> getReportTypeList() {
		return reportTypeList;
	}

	public Dimension getMainDimensionByDimType(DimensionType dimType) {
		return getMainDimList().stream().filter(dim -> dim.getDimType() == dimType).findFirst().orElse(null);
	}

	public Dimension getMainDimensionByDimensionId(Long dimensionId) {
		return getMainDimList().stream().filter(dim -> Objects.equals(dim.getId(), dimensionId)).findFirst().orElse(null);
	}

	public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
		return reportTypeList.stream().filter(type -> Objects.equals(type.getReportPeriodId(), periodTypeId)).findFirst().orElse(null);
	}
}

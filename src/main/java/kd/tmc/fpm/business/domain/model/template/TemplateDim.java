/*
 * Places one dimension in a template: its id and type, location, visibility, default sort flag and
 * member scope, plus display options for sum inclusion, total row, expansion and level. A non-null
 * detailDimType marks a detail column whose value sits in ReportData's value list, and
 * detailDataType tells amount from text for such columns.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 模板维度；明细维度带明细维度类型，其值存放在数据的维度值中
 */
public class TemplateDim implements Serializable {
	private Long dimensionId;
	/**
	 * The constructor does not set it, so it stays null until setDimensionName runs.
	 */
	private String dimensionName;
	private DimensionType dimType;
	private DimLocation location;
	private boolean visible;
	private boolean defaultSortItem;
	private DetailDimType detailDimType;
	private DetailDataType detailDataType;
	/**
	 * Starts empty; the setter swaps in the caller's own list.
	 */
	private List<Long> memberScope = new ArrayList<>();
	private boolean includeSum;
	private boolean totalRow;
	private boolean expand;
	private int level;

	public TemplateDim(Long dimensionId, DimensionType dimType, DimLocation location, boolean visible, boolean defaultSortItem,
			DetailDimType detailDimType, DetailDataType detailDataType) {
		this.dimensionId = dimensionId;
		this.dimType = dimType;
		this.location = location;
		this.visible = visible;
		this.defaultSortItem = defaultSortItem;
		this.detailDimType = detailDimType;
		this.detailDataType = detailDataType;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public DimensionType getDimType() {
		return dimType;
	}

	public DimLocation getLocation() {
		return location;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDefaultSortItem() {
		return defaultSortItem;
	}

	public boolean isDetailDim() {
		// Depends only on detailDimType, not detailDataType. AnalysisReport and ReportData use
		// this test to keep detail columns out of index keys and main-dimension lookups.
		return detailDimType != null;
	}

	public DetailDimType getDetailDimType() {
		return detailDimType;
	}

	public DetailDataType getDetailDataType() {
		return detailDataType;
	}

	public List<Long> getMemberScope() {
		return memberScope;
	}

	public void setMemberScope(List<Long> memberScope) {
		this.memberScope = memberScope;
	}

	public boolean isIncludeSum() {
		return includeSum;
	}

	public void setIncludeSum(boolean includeSum) {
		this.includeSum = includeSum;
	}

	public boolean isTotalRow() {
		return totalRow;
	}

	public void setTotalRow(boolean totalRow) {
		this.totalRow = totalRow;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}

/*
 * One report data row: template dimensions paired by index with their values, the report period
 * id, version, row number, amount unit and six amounts. Value lookups scan dimList and read
 * dimValList at the same index, so the two lists must keep the same length and order. Amounts
 * start at zero and grow through the add methods; clearAmt resets them.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 报表数据：按维度顺序的维度值（明细维度的值也在其中）及各金额
 */
public class ReportData {
	private final List<TemplateDim> dimList;
	private final List<Object> dimValList;
	private final Long reportPeriodId;
	private final int version;
	private int row;
	private AmountUnit amountUnit;
	private BigDecimal planAmt = BigDecimal.ZERO;
	private BigDecimal lockAmt = BigDecimal.ZERO;
	private BigDecimal actAmt = BigDecimal.ZERO;
	private BigDecimal reportPlanAmt = BigDecimal.ZERO;
	private BigDecimal originalPlanAmt = BigDecimal.ZERO;
	private BigDecimal planReferenceAmt = BigDecimal.ZERO;

	public ReportData(List<TemplateDim> dimList, List<Object> dimValList, Long reportPeriodId, int version, int row, AmountUnit amountUnit) {
		this.dimList = dimList;
		this.dimValList = dimValList;
		this.reportPeriodId = reportPeriodId;
		this.version = version;
		this.row = row;
		this.amountUnit = amountUnit;
	}

	public ReportData(ReportData other) {
		// Copies the value list, so a copy's values can change without touching the source, but
		// shares the dimension list, which nothing here modifies. BigDecimal amounts are
		// immutable, so sharing them does not link the two rows.
		this(other.dimList, new ArrayList<>(other.dimValList), other.reportPeriodId, other.version, other.row, other.amountUnit);
		this.planAmt = other.planAmt;
		this.lockAmt = other.lockAmt;
		this.actAmt = other.actAmt;
		this.reportPlanAmt = other.reportPlanAmt;
		this.originalPlanAmt = other.originalPlanAmt;
		this.planReferenceAmt = other.planReferenceAmt;
	}

	public List<TemplateDim> getDimList() {
		return dimList;
	}

	public List<Object> getDimValList() {
		return dimValList;
	}

	public Long getReportPeriodId() {
		return reportPeriodId;
	}

	public int getVersion() {
		return version;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public AmountUnit getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(AmountUnit amountUnit) {
		this.amountUnit = amountUnit;
	}

	/**
	 * Returns the value of the first dimension that passes the predicate, or null when none does;
	 * a stored null looks the same as no match.
	 */
	private Object getDimVal(Predicate<TemplateDim> predicate) {
		for (int i = 0; i < dimList.size(); i++) {
			if (predicate.test(dimList.get(i))) {
				return dimValList.get(i);
			}
		}
		return null;
	}

	public Object getDimValByDimType(DimensionType dimType) {
		// Skips detail columns, so a detail dimension of the same type never shadows the main one.
		return getDimVal(dim -> !dim.isDetailDim() && dim.getDimType() == dimType);
	}

	public Object getDimValByDimType(DimensionType dimType, DetailDimType detailDimType) {
		// Matches on both types; a null detailDimType selects the non-detail dimension of that
		// type.
		return getDimVal(dim -> dim.getDimType() == dimType && dim.getDetailDimType() == detailDimType);
	}

	public Object getDimValByDimensionId(Long dimensionId) {
		// AnalysisReport uses this to build index keys; detail dimensions are excluded.
		return getDimVal(dim -> !dim.isDetailDim() && Objects.equals(dim.getDimensionId(), dimensionId));
	}

	public void clearAmt() {
		// The chained assignment sets all six amounts to the same zero constant.
		planAmt = lockAmt = actAmt = reportPlanAmt = originalPlanAmt = planReferenceAmt = BigDecimal.ZERO;
	}

	public BigDecimal getPlanAmt() {
		return planAmt;
	}

	public void setPlanAmt(BigDecimal planAmt) {
		this.planAmt = planAmt;
	}

	public void addPlanAmt(BigDecimal amount) {
		// BigDecimal.add returns a new value, so the field is reassigned, and a null amount throws
		// NullPointerException. Example: planAmt 100 plus 25.50 gives 125.50.
		this.planAmt = planAmt.add(amount);
	}

	public BigDecimal getLockAmt() {
		return lockAmt;
	}

	public void setLockAmt(BigDecimal lockAmt) {
		this.lockAmt = lockAmt;
	}

	public void addLockAmt(BigDecimal amount) {
		this.lockAmt = lockAmt.add(amount);
	}

	public BigDecimal getActAmt() {
		return actAmt;
	}

	public void setActAmt(BigDecimal actAmt) {
		this.actAmt = actAmt;
	}

	public void addActAmt(BigDecimal amount) {
		this.actAmt = actAmt.add(amount);
	}

	public BigDecimal getReportPlanAmt() {
		return reportPlanAmt;
	}

	public void setReportPlanAmt(BigDecimal reportPlanAmt) {
		this.reportPlanAmt = reportPlanAmt;
	}

	public void addReportPlanAmt(BigDecimal amount) {
		this.reportPlanAmt = reportPlanAmt.add(amount);
	}

	public BigDecimal getOriginalPlanAmt() {
		return originalPlanAmt;
	}

	public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
		this.originalPlanAmt = originalPlanAmt;
	}

	public void addOriginalPlanAmt(BigDecimal amount) {
		this.originalPlanAmt = originalPlanAmt.add(amount);
	}

	public BigDecimal getPlanReferenceAmt() {
		return planReferenceAmt;
	}

	public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
		this.planReferenceAmt = planReferenceAmt;
	}

	public void addPlanReferenceAmt(BigDecimal amount) {
		this.planReferenceAmt = planReferenceAmt.add(amount);
	}
}

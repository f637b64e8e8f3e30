/*
 * Mutable bean for a report period type: its id, name and number, the period granularity it
 * reports and the granularity of its detail periods. FundPlanSystem finds it by reportPeriodId,
 * and every field stays null until its setter runs.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 编报类型
 */
public class ReportPeriodType {
	private String name;
	private String number;
	private Long reportPeriodId;
	private PeriodType periodType;
	private PeriodType detailPeriodType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getReportPeriodId() {
		return reportPeriodId;
	}

	public void setReportPeriodId(Long reportPeriodId) {
		this.reportPeriodId = reportPeriodId;
	}

	public PeriodType getPeriodType() {
		return periodType;
	}

	public void setPeriodType(PeriodType periodType) {
		this.periodType = periodType;
	}

	public PeriodType getDetailPeriodType() {
		return detailPeriodType;
	}

	public void setDetailPeriodType(PeriodType detailPeriodType) {
		this.detailPeriodType = detailPeriodType;
	}
}

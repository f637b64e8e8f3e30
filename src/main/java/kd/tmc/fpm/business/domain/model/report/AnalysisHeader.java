/*
 * Carries the combined query conditions: plan system and template ids, report types, member id
 * filters per dimension, offset state, amount unit and currency options. Every list and the custom
 * map start empty rather than null, so readers can iterate an unset filter without null checks. A
 * few setters let callers adjust the report type, organisations, export mode and report currency
 * after the object is built.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 合并查询条件，由前端以JSON传入
 */
public class AnalysisHeader {
	private Long bodySystemId;
	private Long analysisTemplateId;
	private Long reportTypeId;
	/**
	 * Collections.emptyList is immutable, so callers replace these defaults rather than add to
	 * them.
	 */
	private List<Long> reportTypeIdList = Collections.emptyList();
	private List<Long> periodId = Collections.emptyList();
	private List<Long> org = Collections.emptyList();
	private List<Long> currency = Collections.emptyList();
	private List<Long> subjects = Collections.emptyList();
	private List<Long> settlementMethod = Collections.emptyList();
	private List<Long> company = Collections.emptyList();
	// 自定义维度编码到成员ID
	private Map<String, List<Long>> customDimension = Collections.emptyMap();
	private List<Long> metricIds = Collections.emptyList();
	// 统计维度编码
	private String dimType;
	private String analysisReportType;
	/**
	 * Compared with InternalOffsetStateType codes; only the OFFSET code turns on internal offset
	 * processing.
	 */
	private String internalOffsetState;
	private boolean containDetailReportType;
	/**
	 * Null until set, and AmountUnit.convert throws NullPointerException on null.
	 */
	private AmountUnit amountUnit;
	private boolean exportMode;
	private boolean displaycurrency;
	private Long reportCurrency;
	private Date exchangeRateDate;

	public Long getBodySystemId() {
		return bodySystemId;
	}

	public Long getAnalysisTemplateId() {
		return analysisTemplateId;
	}

	public Long getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(Long reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	public List<Long> getReportTypeIdList() {
		return reportTypeIdList;
	}

	public List<Long> getPeriodId() {
		return periodId;
	}

	public List<Long> getOrg() {
		return org;
	}

	/**
	 * Replaces the list; InnerCancelProcessServiceImpl reads getOrg to work out the queried
	 * organisations.
	 */
	public void setOrg(List<Long> org) {
		this.org = org;
	}

	public List<Long> getCurrency() {
		return currency;
	}

	public List<Long> getSubjects() {
		return subjects;
	}

	public List<Long> getSettlementMethod() {
		return settlementMethod;
	}

	public List<Long> getCompany() {
		return company;
	}

	public Map<String, List<Long>> getCustomDimension() {
		return customDimension;
	}

	public List<Long> getMetricIds() {
		return metricIds;
	}

	public String getDimType() {
		return dimType;
	}

	public String getAnalysisReportType() {
		return analysisReportType;
	}

	public String getInternalOffsetState() {
		return internalOffsetState;
	}

	public boolean isContainDetailReportType() {
		return containDetailReportType;
	}

	public AmountUnit getAmountUnit() {
		return amountUnit;
	}

	public boolean isExportMode() {
		return exportMode;
	}

	public void setExportMode(boolean exportMode) {
		this.exportMode = exportMode;
	}

	public boolean isDisplaycurrency() {
		return displaycurrency;
	}

	public Long getReportCurrency() {
		return reportCurrency;
	}

	public void setReportCurrency(Long reportCurrency) {
		this.reportCurrency = reportCurrency;
	}

	public Date getExchangeRateDate() {
		return exchangeRateDate;
	}
}

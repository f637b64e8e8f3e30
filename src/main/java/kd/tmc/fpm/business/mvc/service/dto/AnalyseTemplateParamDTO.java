/*
 * Carries the inputs for checking how many cells an analysis template would produce: the plan
 * system, the template, a reporting type id, period ids, currency options and a cell limit. It is
 * a plain holder with getters and setters and no checks of its own. Every field starts as null,
 * false or zero until it is set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.Template;

/**
 * 分析模板单元格数量检查参数
 */
public class AnalyseTemplateParamDTO {
	private FundPlanSystem system;
	private Template template;
	// 编报类型ID
	private Long reportPeriodId;
	/**
	 * Flag for detail report types; false unless it is set.
	 */
	private boolean containDetailReportType;
	private boolean displayCurrency;
	/**
	 * Holds a list of period ids despite the singular name, and stays null until set.
	 */
	private List<Long> periodId;
	/**
	 * Starts at 0 until set, so any comparison made before a setter call sees a limit of zero.
	 */
	private int maxCellSize;
	/**
	 * Null unless set; it is a boxed id, so it can be absent.
	 */
	private Long reportCurrencyId;

	public FundPlanSystem getSystem() {
		return system;
	}

	public void setSystem(FundPlanSystem system) {
		this.system = system;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public Long getReportPeriodId() {
		return reportPeriodId;
	}

	public void setReportPeriodId(Long reportPeriodId) {
		this.reportPeriodId = reportPeriodId;
	}

	public boolean isContainDetailReportType() {
		return containDetailReportType;
	}

	public void setContainDetailReportType(boolean containDetailReportType) {
		this.containDetailReportType = containDetailReportType;
	}

	public boolean isDisplayCurrency() {
		return displayCurrency;
	}

	public void setDisplayCurrency(boolean displayCurrency) {
		this.displayCurrency = displayCurrency;
	}

	public List<Long> getPeriodId() {
		return periodId;
	}

	public void setPeriodId(List<Long> periodId) {
		this.periodId = periodId;
	}

	public int getMaxCellSize() {
		return maxCellSize;
	}

	public void setMaxCellSize(int maxCellSize) {
		this.maxCellSize = maxCellSize;
	}

	public Long getReportCurrencyId() {
		return reportCurrencyId;
	}

	public void setReportCurrencyId(Long reportCurrencyId) {
		this.reportCurrencyId = reportCurrencyId;
	}
}

/*
 * Holds one analysis report: its template, report period type, period and company members, report
 * data, and the set of dimensions to merge. It builds a DimensionIndexTree on demand that groups
 * the data by the values of the template's non-detail dimensions. The index is cached, so after
 * the data, template or merged dimensions change, callers must call rebuildTree again, because
 * getIndexTree will not notice.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 分析表：模板、数据及其维度索引
 */
public class AnalysisReport {
	private String name;
	private Long systemId;
	private String analysisReportType;
	private Template template;
	private ReportPeriodType reportPeriodType;
	private List<PeriodMember> periodMemberList;
	private List<OrgMember> companyMemberList;
	private List<ReportData> reportDataList;
	// 页面维度等需合并的维度
	private final Set<Long> sumDimensionIds = new HashSet<>();
	private Long statisticsDim;
	private boolean initFlag;
	private Long exchangeRateTableId;
	private Date exchangeRateDate;
	private DimensionIndexTree indexTree;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	public void setAnalysisReportType(String analysisReportType) {
		this.analysisReportType = analysisReportType;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public ReportPeriodType getReportPeriodType() {
		return reportPeriodType;
	}

	public void setReportPeriodType(ReportPeriodType reportPeriodType) {
		this.reportPeriodType = reportPeriodType;
	}

	public List<PeriodMember> getPeriodMemberList() {
		return periodMemberList;
	}

	public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
		this.periodMemberList = periodMemberList;
	}

	public List<OrgMember> getCompanyMemberList() {
		return companyMemberList;
	}

	public void setCompanyMemberList(List<OrgMember> companyMemberList) {
		this.companyMemberList = companyMemberList;
	}

	public List<ReportData> getReportDataList() {
		return reportDataList;
	}

	public void setReportDataList(List<ReportData> reportDataList) {
		this.reportDataList = reportDataList;
	}

	/**
	 * Takes effect only at the next rebuildTree.
	 */
	public void addSumDimensionId(Long dimensionId) {
		sumDimensionIds.add(dimensionId);
	}

	public Long getStatisticsDim() {
		return statisticsDim;
	}

	public void setStatisticsDim(Long statisticsDim) {
		this.statisticsDim = statisticsDim;
	}

	public void setInitFlag(boolean initFlag) {
		this.initFlag = initFlag;
	}

	public void setExchangeRateTableId(Long exchangeRateTableId) {
		this.exchangeRateTableId = exchangeRateTableId;
	}

	public void setExchangeRateDate(Date exchangeRateDate) {
		this.exchangeRateDate = exchangeRateDate;
	}

	/**
	 * Merges by default, so merged dimensions are left out of the index keys.
	 */
	public void rebuildTree(FundPlanSystem system) {
		rebuildTree(system, true);
	}

	/**
	 * 按模板中的体系维度给数据建索引；mergeSumDim为true时合并维度不参与索引，其数据落在同一叶子
	 */
	public void rebuildTree(FundPlanSystem system, boolean mergeSumDim) {
		// Collects the ids of the template's page, row and column dimensions that are not detail
		// dimensions; metricTplDim is not among them, and null ids are dropped.
		Set<Long> templateDimIds = template.getAllTemplateDim().stream().filter(dim -> !dim.isDetailDim())
				.map(TemplateDim::getDimensionId).filter(Objects::nonNull).collect(Collectors.toSet());
		// Replaces any earlier index outright instead of updating it.
		indexTree = new DimensionIndexTree();
		for (ReportData reportData : reportDataList) {
			DimensionInfoBean dimInfoBean = new DimensionInfoBean();
			// Keys follow the system's dimension order and include only dimensions found in both
			// the system and the template. Example: the template holds ORG, PERIOD and SUBJECTS,
			// and ORG is marked to merge. With mergeSumDim true, each key holds only PERIOD and
			// SUBJECTS, so rows that differ only in organisation share a leaf.
			for (Dimension dimension : system.getDimList()) {
				if (templateDimIds.contains(dimension.getId()) && !(mergeSumDim && sumDimensionIds.contains(dimension.getId()))) {
					// A row that lacks this dimension stores null under its id, and that null
					// still forms part of the key.
					dimInfoBean.put(dimension.getId(), reportData.getDimValByDimensionId(dimension.getId()));
				}
			}
			indexTree.add(dimInfoBean, reportData);
		}
	}

	public DimensionIndexTree getIndexTree(FundPlanSystem system) {
		// The system is used only when no index exists yet; a cached index is returned even if a
		// different system is passed.
		if (indexTree == null) {
			rebuildTree(system);
		}
		return indexTree;
	}
}

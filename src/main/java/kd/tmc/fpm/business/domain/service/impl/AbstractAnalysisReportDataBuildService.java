/*
 * Builds an analysis report by running fixed steps: build() calls the subclass hooks for system,
 * template, report, data rebuild and post-processing, in that order. The steps share protected
 * state. header and system come from the constructor, while analysisTemplate and analysisReport
 * stay null until a subclass step assigns them. The concrete helpers fill in the report currency,
 * gate exchange-rate loading, drop older data versions, default a dimension's member scope, and
 * merge the report's index-tree leaves into one row each. They read that shared state, so
 * subclasses call them only once the fields they use are set.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

/**
 * 分析表数据构建：依次构建体系、模板、分析表，再重建数据
 */
public abstract class AbstractAnalysisReportDataBuildService {
    /**
     * Logger is named after the concrete subclass because it uses getClass().
     */
    protected final Log logger = LogFactory.getLog(getClass());
    protected AnalysisHeader header;
    protected FundPlanSystem system;
    /**
     * Null until a subclass step assigns it, and doRebuildData reads its amount unit, so template
     * building must come first.
     */
    protected Template analysisTemplate;
    /**
     * Null until buildAnalysisReport sets it, and the version and rebuild helpers dereference it.
     */
    protected AnalysisReport analysisReport;
    /**
     * 体系全部维度ID，内部抵消时按全部维度取数
     */
    protected List<Long> queryAllDimensionIds;

    public AbstractAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        this.header = header;
        this.system = system;
        // Captured once in the system's dimension order, so system and its dimension list must be
        // non-null here.
        this.queryAllDimensionIds = system.getDimList().stream().map(Dimension::getId).collect(Collectors.toList());
    }

    public AnalysisReport build() {
        // Order matters: each later step reads the fields the earlier ones fill, and afterReBuild
        // sees the already merged data.
        buildSystem();
        buildTemplate();
        buildAnalysisReport();
        rebuildData();
        afterReBuild();
        return analysisReport;
    }

    protected abstract void buildSystem();

    protected abstract void buildTemplate();

    protected abstract void buildAnalysisReport();

    protected abstract void rebuildData();

    protected abstract void afterReBuild();

    protected abstract AnalysisReport getAnalysisReportInstance();

    protected abstract List<PeriodMember> getPeriodMemberList();

    protected abstract void initExchangeTableInfo();

    /**
     * 未指定报告币种时取体系的本位币
     */
    protected void createReportCurrency() {
        // An explicitly chosen currency is kept; only a missing one falls back to the system
        // record.
        if (header.getReportCurrency() == null) {
            DynamicObject systemObj = QueryServiceHelper.queryOne("fpm_bodysysmanage", "currency", new QFilter[]{new QFilter("id", "=", system.getId())});
            // Reads the currency column of the single system row matched by id.
            header.setReportCurrency(systemObj.getLong("currency"));
        }
    }

    /**
     * 显示报告币种时需要汇率表信息
     */
    protected void initExchangeRate() {
        if (header.isDisplaycurrency()) {
            initExchangeTableInfo();
        }
    }

    /**
     * 数据中有多个版本时需要只保留最大版本
     */
    protected boolean needRemoveNotMaxVersionData() {
        // Counts distinct versions: versions 1, 1, 2 give 2 distinct values, so this returns true,
        // and an empty list gives 0, so it returns false.
        return analysisReport.getReportDataList().stream().map(ReportData::getVersion).distinct().count() > 1;
    }

    /**
     * 每个组织每个编报期间只保留最大版本的数据
     */
    protected void retainMaxVersionData() {
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        Map<String, Integer> maxVersionMap = reportDataList.stream()
                .collect(Collectors.toMap(this::getReportKey, ReportData::getVersion, Math::max));
        analysisReport.setReportDataList(reportDataList.stream()
                .filter(reportData -> reportData.getVersion() == maxVersionMap.get(getReportKey(reportData)))
                .collect(Collectors.toList()));
    }

    private String getReportKey(ReportData reportData) {
        // The key joins the org dimension value and the report period, so each org and period pair
        // is versioned on its own.
        return reportData.getDimValByDimType(DimensionType.ORG) + "_" + reportData.getReportPeriodId();
    }

    /**
     * 体系维度没有成员范围时取其全部已启用成员
     */
    protected void addAllMemberIfNeed(TemplateDim templateDim) {
        // Detail dimensions and dimensions that already have a scope are left unchanged.
        if (templateDim.isDetailDim() || EmptyUtil.isNoEmpty(templateDim.getMemberScope())) {
            return;
        }
        // When no system dimension has this id, the scope stays empty; otherwise it becomes the
        // ids of every enabled member at any tree level.
        system.getDimList().stream().filter(dim -> Objects.equals(dim.getId(), templateDim.getDimensionId())).findFirst()
                .ifPresent(dim -> templateDim.setMemberScope(dim.getAllDimMemberList().stream()
                        .filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList())));
    }

    /**
     * 组织维度的全部组织成员
     */
    protected List<OrgMember> getOrgMemberList() {
        // Takes the system's main org dimension and returns its members as OrgMember instances.
        return system.getMainDimensionByDimType(DimensionType.ORG).getMemberList(OrgMember.class);
    }

    /**
     * 体系的数据存放在多维库时从多维库取数
     */
    protected boolean isFromMultiDim() {
        return system.isMultiDim();
    }

    /**
     * 索引树每个叶子的数据合并为一条，convertUnit时先把金额转换为模板的金额单位
     */
    protected void doRebuildData(boolean convertUnit) {
        // The template unit is resolved once and reused for every row.
        AmountUnitEnum templateUnit = AmountUnit.convert(analysisTemplate.getAmountUnit());
        List<ReportData> result = new ArrayList<>();
        // Each leaf of the system's index tree groups the rows that belong together, and get(0)
        // below requires every leaf to hold at least one row.
        for (TreeNode leaf : analysisReport.getIndexTree(system).getLeafList()) {
            // Copying the first row keeps its dimension values, version and unit; clearAmt then
            // zeroes the amounts so the loop does not count the first row twice.
            ReportData sumData = new ReportData((ReportData) leaf.getDataList().get(0));
            sumData.clearAmt();
            for (Object data : leaf.getDataList()) {
                ReportData reportData = (ReportData) data;
                if (convertUnit) {
                    // Converts the source row in place before it is added, so the source rows end
                    // up in the template unit too.
                    convertAmountUnit(reportData, templateUnit);
                }
                sumData.addPlanAmt(reportData.getPlanAmt());
                sumData.addLockAmt(reportData.getLockAmt());
                sumData.addActAmt(reportData.getActAmt());
                sumData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                sumData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
            }
            if (convertUnit) {
                // Without conversion the unit stays the one copied from the first row, and amounts
                // in other units are summed as they are.
                sumData.setAmountUnit(analysisTemplate.getAmountUnit());
            }
            result.add(sumData);
        }
        // The report ends up with exactly one row per leaf.
        analysisReport.setReportDataList(result);
    }

    /**
     * Each of the six amounts goes from the row's own unit to the template unit through the same
     * helper, so the sums in doRebuildData add like units.
     */
    private void convertAmountUnit(ReportData reportData, AmountUnitEnum templateUnit) {
        AmountUnitEnum unit = AmountUnit.convert(reportData.getAmountUnit());
        reportData.setPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanAmt(), unit, templateUnit));
        reportData.setLockAmt(AmountCurrencyRateHelper.convertAmt(reportData.getLockAmt(), unit, templateUnit));
        reportData.setActAmt(AmountCurrencyRateHelper.convertAmt(reportData.getActAmt(), unit, templateUnit));
        reportData.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getReportPlanAmt(), unit, templateUnit));
        reportData.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getOriginalPlanAmt(), unit, templateUnit));
        reportData.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanReferenceAmt(), unit, templateUnit));
    }
}

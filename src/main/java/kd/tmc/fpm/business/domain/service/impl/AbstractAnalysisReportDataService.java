/*
 * Queries analysis report data through pluggable parts: member strategies decide each dimension's
 * member range, a condition processor turns those ranges into a source-specific condition, and
 * subclasses run the query. fillDimensionConditionInfo builds the index-aligned dimension and
 * member lists from the template. The query methods convert each returned row into a ReportData
 * grouped by org. afterQueryProcess hands results to the registered virtual-member processors.
 * Strategies and the condition processor must be registered through the fluent add methods before
 * filling or querying.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * 分析表数据查询：按策略确定各维度成员范围，按条件处理器生成的条件取数，查询后经加工服务处理
 */
public abstract class AbstractAnalysisReportDataService {
    protected final FundPlanSystem system;
    protected final AnalysisReport analysisReport;
    /**
     * Ids of the dimensions that queryAllDimReportDataListByOrgIds adds when the template lacks
     * them.
     */
    private final List<Long> queryAllDimensionIds;
    /**
     * Registration order decides which strategy wins, because the first one whose support returns
     * true is used.
     */
    private final List<DimensionMemberStrategy> dimensionMemberStrategyList = new ArrayList<>();
    private final List<IVirtualDimMemberProcessService> virtualDimMemberProcessServiceList = new ArrayList<>();
    /**
     * Must be set before any query; each subclass casts its result to the type its data source
     * needs.
     */
    protected QueryConditionProcessor<?> queryConditionProcessor;
    private List<Dimension> dimensionList;
    /**
     * Null until fillDimensionConditionInfo runs; entry i holds the member ids for dimensionList
     * entry i.
     */
    private List<List<Object>> dimValList;

    public AbstractAnalysisReportDataService(FundPlanSystem system, AnalysisReport analysisReport, List<Long> queryAllDimensionIds) {
        this.system = system;
        this.analysisReport = analysisReport;
        this.queryAllDimensionIds = queryAllDimensionIds;
    }

    /**
     * 模板中的体系维度按模板顺序组成查询维度，成员范围取第一个支持该维度的策略
     */
    public void fillDimensionConditionInfo() {
        // Both lists are rebuilt from scratch on every call.
        dimensionList = new ArrayList<>();
        dimValList = new ArrayList<>();
        for (TemplateDim templateDim : analysisReport.getTemplate().getAllTemplateDim()) {
            Dimension dimension = getDimension(templateDim);
            // Skips detail dimensions, ids missing from the system and repeats, so for a dimension
            // used twice only the first template dimension's scope counts.
            if (dimension == null || dimensionList.contains(dimension)) {
                continue;
            }
            DimensionMemberStrategy strategy = dimensionMemberStrategyList.stream()
                    .filter(s -> s.support(dimension)).findFirst().get();
            dimensionList.add(dimension);
            dimValList.add(strategy.getMemberIds(dimension, templateDim));
        }
    }

    private Dimension getDimension(TemplateDim templateDim) {
        // Detail dimensions have no system dimension, so they return null and are skipped.
        if (templateDim.isDetailDim()) {
            return null;
        }
        return system.getDimList().stream().filter(dim -> Objects.equals(dim.getId(), templateDim.getDimensionId()))
                .findFirst().orElse(null);
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    /**
     * 查询一批组织的数据，按组织分组
     */
    public Map<Long, List<ReportData>> queryReportDataListByOrgIds(Long reportTypeId, List<Long> orgIds,
            List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // The LinkedHashMap keeps the orgIds order, and each requested org gets a list even if it
        // has no data.
        Map<Long, List<ReportData>> reportDataMap = new LinkedHashMap<>();
        orgIds.forEach(orgId -> reportDataMap.put(orgId, new ArrayList<>()));
        List<TemplateDim> dataDimList = new ArrayList<>();
        List<String> fieldList = new ArrayList<>();
        for (Dimension dimension : dimensionList) {
            // 模板中没有的维度以不可见维度带出
            TemplateDim templateDim = analysisReport.getTemplate().getAllTemplateDim().stream()
                    .filter(td -> !td.isDetailDim() && Objects.equals(td.getDimensionId(), dimension.getId())).findFirst()
                    .orElseGet(() -> new TemplateDim(dimension.getId(), dimension.getDimType(), null, false, false, null, null));
            // A dimension absent from the template gets a placeholder TemplateDim, so every
            // queried column maps to some template dimension.
            dataDimList.add(templateDim);
            // The dimension number is the field name read from each returned row.
            fieldList.add(dimension.getNumber());
        }
        for (TemplateDim templateDim : analysisReport.getTemplate().getAllTemplateDim()) {
            if (templateDim.isDetailDim()) {
                dataDimList.add(templateDim);
                // Detail columns follow the system dimensions, named by the lower-cased enum name,
                // e.g. SUBJECT_FLOW reads field "subject_flow".
                fieldList.add(templateDim.getDetailDimType().name().toLowerCase());
            }
        }
        for (DynamicObject row : queryData(reportTypeId, dimensionList, dimValList)) {
            List<Object> values = new ArrayList<>(fieldList.size());
            // Values are read in fieldList order, which matches dataDimList position by position.
            fieldList.forEach(field -> values.add(row.getValue(field)));
            // Version and row are narrowed from long to int, and AmountUnit.valueOf throws for a
            // unit name it does not know.
            ReportData reportData = new ReportData(dataDimList, values, row.getLong("reportperiod"), (int) row.getLong("version"),
                    (int) row.getLong("row"), AmountUnit.valueOf(row.getString("amountunit")));
            reportData.setPlanAmt(toAmount(row, "planamt"));
            reportData.setLockAmt(toAmount(row, "lockamt"));
            reportData.setActAmt(toAmount(row, "actamt"));
            reportData.setReportPlanAmt(toAmount(row, "reportplanamt"));
            reportData.setOriginalPlanAmt(toAmount(row, "originalplanamt"));
            reportData.setPlanReferenceAmt(toAmount(row, "planreferenceamt"));
            // Groups by the row's org value, which must be a Long; an org outside orgIds gets a
            // new list added after the requested ones.
            reportDataMap.computeIfAbsent((Long) reportData.getDimValByDimType(DimensionType.ORG), k -> new ArrayList<>()).add(reportData);
        }
        return reportDataMap;
    }

    private static BigDecimal toAmount(DynamicObject row, String field) {
        Object value = row.get(field);
        // A null amount becomes zero; any other value is parsed from its string form.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * 按体系全部维度查询，模板外的维度不限成员
     */
    public Map<Long, List<ReportData>> queryAllDimReportDataListByOrgIds(Long reportTypeId, List<Long> orgIds,
            List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // Copies the lists so the caller's lists are not changed.
        List<Dimension> allDimensionList = new ArrayList<>(dimensionList);
        List<List<Object>> allDimValList = new ArrayList<>(dimValList);
        for (Dimension dimension : system.getDimList()) {
            if (queryAllDimensionIds.contains(dimension.getId()) && !allDimensionList.contains(dimension)) {
                allDimensionList.add(dimension);
                // A null member list makes both condition processors leave the dimension
                // unfiltered. For example, a template with org and period over a system that also
                // has subject adds subject with null, so every subject member is fetched.
                allDimValList.add(null);
            }
        }
        return queryReportDataListByOrgIds(reportTypeId, orgIds, allDimensionList, allDimValList);
    }

    public void afterQueryProcess(List<ReportData> reportDataList) {
        // Processors run in registration order on the same list.
        virtualDimMemberProcessServiceList.forEach(service -> service.process(reportDataList));
    }

    public AbstractAnalysisReportDataService addDimensionMemberStrategy(DimensionMemberStrategy strategy) {
        dimensionMemberStrategyList.add(strategy);
        return this;
    }

    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService service) {
        virtualDimMemberProcessServiceList.add(service);
        return this;
    }

    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor<?> processor) {
        // Replaces any processor set earlier, so only the last one is used.
        this.queryConditionProcessor = processor;
        return this;
    }

    /**
     * 按条件处理器生成的条件从数据源取数
     */
    protected abstract DynamicObjectCollection queryData(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList);
}

/*
 * Builds the data for a combined query that spans several report types, org members and periods,
 * and fills an analysis report from it. The constructor indexes the system's dimensions and
 * members. buildSystem merges the chosen report types into one virtual mixed report type and sets
 * a default org scope. buildTemplate loads the template, fills its member scopes from the header
 * and checks the cell limit. buildAnalysisReport queries data per report type in org batches, and
 * rebuildData either merges and numbers detail rows or rolls child-org totals up to parents.
 * buildSystem must run before the other two, since they read the virtual report type id, the
 * header org list and the period-sum flag that it sets, and these instance methods change the
 * system and header objects in place.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.exception.SynthesisDataExceedLimitException;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合并查询 数据初始化
 *
 */
public class SynthesisReportDataBuildServiceImpl  extends AbstractAnalysisReportDataBuildService {

    /**
     * Used only by buildTemplate to load the analysis template by the id in the header.
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();

    /**
     * Taken from the service factory in the constructor; enforceMaxCellSize uses it to count the
     * cells a query would produce.
     */
    private ITemplateService templateService;

    /**
     * Stays null until createVirtualPeriod generates it. It then becomes the period type id of
     * every flattened period member and the header's report type id, and getPeriodMemberList
     * filters members by it.
     */
    private Long virtualPeriodTypeId;
    /**
     * Set to true by createVirtualPeriod when the selected periods cover more than one period
     * type; fillTemplateMemberScope then turns off the period total.
     */
    private Boolean isForceRemoveSummaryOfPeriod = false;

    /**
     * Indexed by dimension id; the CUSTOM case of fillTemplateMemberScope uses it to get a
     * dimension's number for the header's custom-dimension map.
     */
    private Map<Long, Dimension> dimensionMap;

    /**
     * Members of all main dimensions by id, built once in the constructor, so members created
     * later (such as the detail copies made in createVirtualPeriod) are not in it.
     */
    protected Map<Object, DimMember> dimMemberMap;

    /**
     * The first main dimension whose type is org; every org lookup and roll-up in this class goes
     * through it.
     */
    private Dimension orgDimension;
    /**
     * The cell ceiling passed to the template service and shown in the error text when a
     * non-export query would go over it.
     */
    private static final int MAX_QUERY_CELL_COUNT = 100000;

    public SynthesisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
        // Collectors.toMap without a merge function throws IllegalStateException if two dimensions
        // share an id.
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // The merge function keeps the first member when the same id appears twice, so duplicates
        // across main dimensions do not fail.
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o->o, (a,b)->a));
        // Optional.get throws NoSuchElementException when the system has no main org dimension, so
        // construction requires one.
        this.orgDimension = system.getMainDimList().stream().filter(dim-> dim.getDimType().isOrgDim()).findFirst().get();
        this.templateService = FpmServiceFactory.getBizService(ITemplateService.class);
    }

    /**
     * Order matters here: createVirtualPeriod replaces the system's report types and sets the
     * virtual id before anything reads them, and handleHeader fills the org list that
     * fillTemplateMemberScope later copies into the template.
     */
    @Override
    protected void buildSystem() {
        createReportCurrency();
        createVirtualPeriod();
        handleHeader();
    }

    /**
     * Runs only when the user selected no org. The default becomes the top-most members of the
     * permitted scope. Example: permitted enabled members {A, A1, A2, B}, where A1 and A2 are
     * under A, give the org list [A, B].
     */
    private void handleHeader() {
        if (CollectionUtils.isEmpty(this.header.getOrg())) {
            // Fetches the org ids the current user may use for the synthesis query entity of the
            // fpm app.
            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_synthesisquery");
            Set<Long> orgSet = new HashSet<>(orgIds);
            // Keeps only enabled members of the org dimension that are also in the permission
            // scope; disabled or unpermitted ones never reach the header.
            Set<Long> memberScope = orgDimension.getAllDimMemberList().stream()
                    .filter((DimMember::isEnable))
                    .map(DimMember::getId)
                    .filter(orgSet::contains)
                    .collect(Collectors.toSet());
            // 匹配父成员
            List<Long> parents = new ArrayList<>(memberScope.size());
            // Each member is replaced by its highest ancestor in scope; List.contains keeps the
            // result free of duplicates and in first-seen order.
            for (Long memberId : memberScope) {
                DimMember dimMember = dimMemberMap.get(memberId);
                Long topIdFromMemberScope = getTopIdFromMemberScope(memberScope, dimMember);
                if (!parents.contains(topIdFromMemberScope)) {
                    parents.add(topIdFromMemberScope);
                }
            }
            this.header.setOrg(parents);
        }
    }

    /**
     * Walks the whole ancestor chain and keeps the last ancestor found in scope, so gaps are
     * skipped. For chain C under B under A with scope {A, C}, the result is A. If no ancestor is
     * in scope, the member's own id comes back.
     */
    private Long getTopIdFromMemberScope(Set<Long> memberScope, DimMember dimMember) {
        DimMember parent = dimMember.getParent();
        DimMember currentExist = dimMember;
        while (parent != null) {
            if (memberScope.contains(parent.getId())) {
                currentExist = parent;
            }
            parent = parent.getParent();
        }
        return currentExist.getId();
    }

    /**
     * analysisTemplate must already be loaded, because the report instance and the org
     * substitution both read it. The statistics dimension is set only when a main dimension's
     * number equals the header's dim type; no match leaves it unset. Exchange rates are set up
     * after the data is in place.
     */
    @Override
    protected void buildAnalysisReport() {
        logger.info("初始化分析表");
        this.analysisReport = getAnalysisReportInstance();
        this.queryReportDataList();
        if (EmptyUtil.isNoEmpty(this.header.getDimType())) {
            Optional<Dimension> first = this.system.getMainDimList().stream()
                    .filter(dimension -> Objects.equals(dimension.getNumber(), this.header.getDimType()))
                    .findFirst();
            first.ifPresent(dimension -> analysisReport.setStatisticsDim(dimension.getId()));
        }
        logger.info("初始化汇率");
        this.initExchangeRate();
    }

    /**
     * fillDimensionConditionInfo must come first, because queryAndSetReportData reads the
     * service's dimension list and value list that it fills.
     */
    private void queryReportDataList() {
        AbstractAnalysisReportDataService analysisReportDataService = getDataService();
        analysisReportDataService.fillDimensionConditionInfo();
        queryAndSetReportData(analysisReportDataService);
    }

    /**
     * Finds the positions of the period and org dimensions in the query's dimension list. The scan
     * stops once both value lists are non-empty; a dimension not found leaves its index at 0.
     * Selected periods are then grouped by report type, and each report type is queried in org
     * batches by overwriting those two slots of the service's value list.
     */
    private void queryAndSetReportData(AbstractAnalysisReportDataService analysisReportDataService) {
        List<Dimension> dimensionList = analysisReportDataService.getDimensionList();
        List<List<Object>> dimValList = analysisReportDataService.getDimValList();
        List<Object> periodMemberList = Collections.emptyList();
        List<Object> orgMemberList = Collections.emptyList();
        int orgDimIdx = 0, periodDimIdx = 0;
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isPeriodDim()) {
                periodMemberList = dimValList.get(i);
                periodDimIdx = i;
            }
            if (dimension.getDimType().isOrgDim()) {
                orgMemberList = dimValList.get(i);
                orgDimIdx = i;
            }
            if (EmptyUtil.isNoEmpty(orgMemberList) && EmptyUtil.isNoEmpty(periodMemberList)) {
                break;
            }
        }
        // If no period values were found the list is empty, the member query returns nothing and
        // no report type is queried at all.
        QFilter qFilter = new QFilter("id", "in", periodMemberList);
        DynamicObjectCollection periods = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "reporttype.id"),
                new QFilter[]{qFilter});
        // Groups period member ids by the report type they belong to, so each report type is
        // queried only with its own periods.
        Map<Long,List<Object>> reportTypeMemberMap = periods
                .stream()
                .collect(Collectors.groupingBy(
                        o -> o.getLong("reporttype.id"),
                        Collectors.mapping(d -> d.get("id"), Collectors.toList())
                ));

        List<ReportData> result = new ArrayList<>(1024);
        // 是否是明细模板
        boolean isDetail = analysisReport.getTemplate().getTemplateType().isDetail();
        // 每个报表类型下参与查询的组织成员ID
        Map<Long, List<Object>> reportTypeOrgIdMap = getOrgMemberList(orgMemberList, reportTypeMemberMap.keySet());
        // 含明细报表类型时每批查询15个组织，否则30个
        int batchSize = header.isContainDetailReportType() ? 15 : 30;
        for (Map.Entry<Long, List<Object>> reportTypeMemberEntry : reportTypeMemberMap.entrySet()) {
            Long reportTypeId = reportTypeMemberEntry.getKey();
            List<Object> orgMemIds = reportTypeOrgIdMap.get(reportTypeId);
            if (EmptyUtil.isEmpty(orgMemIds)){
                continue;
            }
            // Splits the org ids into lists of batchSize, so one query never covers more orgs than
            // that; with 30 per batch, 70 orgs give three queries.
            List<List<Object>> orgMemberIdSplitList = ListUtils.splitList(orgMemIds, batchSize);
            List<Object> periodMembers = reportTypeMemberEntry.getValue();
            // The period slot is overwritten before the batch loop, so every batch for this report
            // type sees only this report type's periods.
            dimValList.set(periodDimIdx, periodMembers);
            for (List<Object> orgMemberIdList : orgMemberIdSplitList) {
                // The org slot of the same list is overwritten for each batch, and that list is
                // also passed to the query, so the previous batch's orgs never leak into the next.
                dimValList.set(orgDimIdx, orgMemberIdList);
                // The ids must be Long, because the cast throws ClassCastException for any other
                // type.
                List<Long> orgMemberIds = orgMemberIdList.stream().map(d -> (Long) d).collect(Collectors.toList());
                Map<Long, List<ReportData>> reportDataMap;
                // 需要内部抵消时查询所有维度的数据
                if (!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
                    // Without internal offset only the usual dimensions are queried; with offset
                    // active the all-dimension variant is used, so the inner-cancel step can see
                    // the counterpart data.
                    reportDataMap = analysisReportDataService.queryReportDataListByOrgIds(reportTypeId, orgMemberIds, dimensionList, dimValList);
                } else {
                    reportDataMap = analysisReportDataService.queryAllDimReportDataListByOrgIds(reportTypeId, orgMemberIds, dimensionList, dimValList);
                }

                // Walks orgs in batch order; an org with no data gets an empty list, so the detail
                // branch adds nothing for it.
                for (Long orgMemberId : orgMemberIds) {
                    List<ReportData> reportDataList = reportDataMap.get(orgMemberId);
                    if (reportDataList == null){
                        reportDataList = Collections.emptyList();
                    }
                    if (isDetail) {
                        // 移除行号为0的数据
                        reportDataList.removeIf(reportData -> reportData.getRow() == 0);
                        // 明细直接存放
                        result.addAll(reportDataList);
                    } else {
                        // The report's data list is replaced with one org's rows, so version
                        // trimming, after-query processing, the tree rebuild and
                        // doRebuildData(true) each run on that org alone; the rebuilt rows are
                        // then appended to result.
                        analysisReport.setReportDataList(reportDataList);
                        if (this.needRemoveNotMaxVersionData()) {
                            this.retainMaxVersionData();
                        }
                        analysisReportDataService.afterQueryProcess(analysisReport.getReportDataList());
                        // The tree is rebuilt with the flag set to false here, while
                        // rebuildFixData later uses the default overload on the combined list.
                        analysisReport.rebuildTree(this.system, false);
                        this.doRebuildData(true);
                        result.addAll(analysisReport.getReportDataList());
                    }
                    // 避免大量数据占用内存
                    reportDataMap.remove(orgMemberId);
                }
            }
        }

        // Replaces the last org's list with the combined rows of all report types and batches; the
        // later rebuild steps work on this list.
        analysisReport.setReportDataList(result);
    }

    /**
     * 非明细模板下，如果父级组织的报表已生效且统计范围内子级组织的报表都已审核，则用父级组织代替这些子级组织
     *
     * @param orgMemberList 统计组织
     * @return 每个报表类型下的所有组织ID
     */
    private Map<Long,List<Object>> getOrgMemberList(List<Object> orgMemberList, Set<Long> reportTypeIds){
        // For each report type, queries the report headers and, when a parent's report is
        // effective and all its in-scope child reports are approved, lists the parent in place of
        // those children; the result gives the org ids to query per report type.
        Map<Long, List<Object>> reportTypeOrgIdMap = new HashMap<>(reportTypeIds.size());
        // Restricts reports to the given report types, the header's periods, the given orgs and
        // the header's body system.
        QFilter reportFilter = new QFilter("reportperiod.reporttype", "in", reportTypeIds)
                .and("reportperiod", "in", header.getPeriodId())
                .and("reportorg", "in", orgMemberList)
                .and("bodysys", "=", header.getBodySystemId());
        String props = String.join(",",
                "reportorg",
                "billstatus",
                "planstatus",
                "reportperiod.reporttype"
                );
        // Only the org, the two status fields and the report type are loaded; the checks below
        // need nothing else.
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", props, reportFilter.toArray());
        Map<Long, List<DynamicObject>> reportTypeMap = reports.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("reportperiod.reporttype")));
        // HashSet 查询性能比List好
        Set<Object> orgMemberSet = new HashSet<>(orgMemberList);
        // The substitution only applies to non-detail templates; for detail templates every
        // in-scope org is kept as it is.
        boolean isDetail = analysisTemplate.getTemplateType().isDetail();
        Set<Long> userSelectedOrgIds = new HashSet<>(header.getOrg());
        // When org is a page dimension, replaced children are always dropped; otherwise the user's
        // explicit picks are kept beside the parent.
        boolean isOrgInPageDim = analysisTemplate.getAllTemplateDim().stream()
                .anyMatch(td -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE);
        // Report types with no report at all get no entry, so queryAndSetReportData skips them.
        for (Long reportTypeId : reportTypeIds) {
            List<DynamicObject> reportList = reportTypeMap.get(reportTypeId);
            if (EmptyUtil.isEmpty(reportList)) {
                continue;
            }
            // One report per org; if an org has several, the first one returned is used.
            Map<Long, DynamicObject> reportMap = reportList.stream().collect(Collectors.toMap(d->d.getLong("reportorg"), d->d, (d1,d2) -> d1));
            // Sorting by level from deepest to highest makes children be checked before their
            // parents, so a replacement can cascade upward level by level.
            List<OrgMember> orgMembers = analysisReport.getCompanyMemberList()
                    .stream()
                    // 只保留统计范围内的组织成员
                    .filter(e-> orgMemberSet.contains(e.getId()))
                    // 从子级到父级
                    .sorted(Comparator.comparing(DimMember::getLevel).reversed())
                    .collect(Collectors.toList());
            // The map is what changes: children are removed and parents are added, while the loop
            // still walks the original sorted list.
            Map<Long, OrgMember> orgMemberMap = orgMembers.stream().collect(Collectors.toMap(DimMember::getId, d -> d));
            for (OrgMember orgMember : orgMembers) {
                 // containsKey skips members already removed as someone's child, so a removed
                 // child never pulls its own parent in again.
                 if (!isDetail && orgMemberMap.containsKey(orgMember.getId())) {
                     OrgMember parent = (OrgMember) orgMember.getParent();
                     // The parent must have a report of this report type, but it need not be in
                     // the statistics scope itself; when it qualifies it is added anyway.
                     if (parent != null && reportMap.containsKey(parent.getId())) {
                         // 父级下在统计范围内且有报表的子级
                         List<Long> childMemberIds = parent.getChildren().stream().map(DimMember::getId)
                                 .filter(e -> orgMemberSet.contains(e) && reportMap.containsKey(e))
                                 .collect(Collectors.toList());
                         // 所有子级审批通过
                         boolean isAllChildAudited= childMemberIds.stream()
                                 .allMatch(e -> reportMap.get(e).getString("billstatus").equals("C"));
                         DynamicObject parentReport = reportMap.get(parent.getId());
                         // An empty child list passes the allMatch check, so only the parent's
                         // planstatus decides in that case.
                         boolean isParentEffective = parentReport!= null && parentReport.containsProperty("planstatus")
                                 && ReportStatus.ENABLE.getVal().equals(parentReport.getString("planstatus"));
                         // 满足条件时用父级代替子级
                         if (isAllChildAudited && isParentEffective) {
                             // 组织在页面维度时移除所有子级
                             if (isOrgInPageDim) {
                                 // Example: parent P effective, children C1 and C2 both approved
                                 // ("C"): C1 and C2 leave the map and P takes their place.
                                 childMemberIds.forEach(orgMemberMap::remove);
                             } else {
                                 // 否则只移除用户未选择的子级
                                 childMemberIds.stream().filter(e->!userSelectedOrgIds.contains(e)).forEach(orgMemberMap::remove);
                             }
                             // Adding the parent after removing its children means a later,
                             // higher-level pass can in turn replace it with its own parent.
                             orgMemberMap.put(parent.getId(), parent);
                         }
                     }
                }
            }
            // The id order follows HashMap keys, not the level order used above.
            reportTypeOrgIdMap.put(reportTypeId, new ArrayList<>(orgMemberMap.keySet()));
        }
        return reportTypeOrgIdMap;
    }

    /**
     * Older versions are dropped first, so the detail merge and the parent roll-up only see each
     * record's latest version.
     */
    @Override
    protected void rebuildData() {
        // 只保留最大版本数据
        if (this.needRemoveNotMaxVersionData()) {
            // This trims the combined list again; the per-org step in queryAndSetReportData did so
            // only for non-detail templates.
            this.retainMaxVersionData();
        }

        if (this.isDetail()) {
            this.rebuildDetailData();
        } else {
            this.rebuildFixData();
        }
    }

    /**
     * Resets the org template dimension's member scope to the header org list after rebuilding;
     * findFirst().get() throws if the template has no org dimension.
     */
    @Override
    protected void afterReBuild() {
        // 合并查询指定组织范围内数据时需要重新设置替换组织列
        if (CollectionUtils.isNotEmpty(header.getOrg())) {
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim().stream().filter(dim -> dim.getDimType().isOrgDim()).findFirst().get();
            orgDim.setMemberScope(header.getOrg());
        }
    }

    /**
     * 重建索引树，用子级组织汇总的较新期间数据替换父级组织数据后重建数据
     */
    private void rebuildFixData(){
        // Rebuilds the index tree over the combined data, substitutes children's totals where they
        // are newer, then rebuilds with false, whereas the per-org step passed true.
        analysisReport.rebuildTree(this.system);
        handleRollReportData();
        this.doRebuildData(false);
    }

    /**
     * For every leaf whose org has children, sums the children's records at the same
     * other-dimension coordinates into a new parent record. That record replaces the parent's data
     * only if its report period starts after the parent's. Example: parent reported for an earlier
     * period, children for a later one, so the children's sum replaces it.
     */
    private void handleRollReportData(){
        DimensionIndexTree indexTree = analysisReport.getIndexTree(this.system);
        // 获取数据涉及的期间成员
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        // Only periods that appear in the data are indexed, which is enough for the start-date
        // comparison at the end.
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).collect(Collectors.toSet());
        Dimension periodDimension = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList()
                .stream()
                .filter(dimMember -> reportPeriodIds.contains(dimMember.getId())).map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        List<TreeNode> leafList = indexTree.getLeafList();
        // 组织父级ID到子级ID集合
        Map<Long, Set<Long>> orgParentChildrenMap = orgDimension.getAllDimMemberList().stream()
                .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                .collect(Collectors.groupingBy(DimMember::getParentId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
        for (TreeNode treeNode : leafList) {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            // The leaf's org value decides whether a roll-up is tried; leaves with no org value
            // are left as they are.
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimension.getId());
            // 没有组织维度值，不处理
            if (EmptyUtil.isEmpty(memberId)) continue;
            DimMember dimMember = dimMemberMap.get(memberId);
            // 组织成员不存在或没有子级，不处理
            if (Objects.isNull(dimMember) || !orgParentChildrenMap.containsKey(memberId)) continue;
            Set<Long> childrenId = orgParentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) continue;
            List<Object> currentNodeDataList = treeNode.getDataList();
            if (EmptyUtil.isEmpty(currentNodeDataList)) continue;
            // The first record on the parent's leaf stands for its period in the comparison below.
            ReportData sumOrgRd = (ReportData)currentNodeDataList.get(0);
            ReportData sumOrgRdFromChildren = null;
            // One copy is reused for all children; its org slot is overwritten for each child
            // before the lookup, so every lookup differs only in the org.
            DimensionInfoBean copy = dimInfoBean.copy();
            // 将所有子级数据累加到父级组织下
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(orgDimension.getId(), childId);
                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) continue;
                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) continue;
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The first child record found becomes the template for the sum, so the sum
                    // takes that record's report period; the children come from a HashSet, so
                    // which child comes first is not fixed.
                    sumOrgRdFromChildren = this.createIfNeed(sumOrgRdFromChildren, rd, childId, memberId);
                    if (sumOrgRdFromChildren == null){
                        // 数据中找不到子级组织，跳过
                        continue;
                    }
                    // Accumulates all six amount fields as they are, with no unit or rate
                    // conversion.
                    this.addAmount2ReportCurrency(sumOrgRdFromChildren, rd);
                }
            }
            // 子级没有数据
            if (null == sumOrgRdFromChildren){
                continue;
            }
            // Both period ids must be among the periods indexed from the data for the start dates
            // to be compared.
            Long reportPeriodIdParent = sumOrgRd.getReportPeriodId();
            Long reportPeriodIdChildren = sumOrgRdFromChildren.getReportPeriodId();
            PeriodMember periodMemberParent = periodMemberMap.get(reportPeriodIdParent);
            PeriodMember periodMemberChildren = periodMemberMap.get(reportPeriodIdChildren);
            // 子级数据的编报期间晚于父级时，用子级汇总数据替换父级数据
            if (periodMemberChildren.getStartDate().compareTo(periodMemberParent.getStartDate()) > 0){
                // Clearing and adding in place changes the tree node's own data list, so the later
                // rebuild uses the children's sum for this leaf.
                currentNodeDataList.clear();
                currentNodeDataList.add(sumOrgRdFromChildren);
            }
        }
    }

    /**
     * Returns the existing sum when there is one. Otherwise it copies rd, finds rd's first value
     * equal to the child org id and sets the parent id in that slot of the copy, then clears its
     * amounts. If the child id is not among the values it returns null, and the caller tries again
     * with the next record.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId){
        if (sumRd != null) {
            return sumRd;
        }
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        if (index == -1){
            return null;
        }
        sumRd.getDimValList().set(index, parentId);
        sumRd.clearAmt();
        return sumRd;
    }

    /**
     * Adds each of the child's six amounts onto the running parent record; createIfNeed has
     * cleared them beforehand.
     */
    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd){
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * 明细模板数据重建：合并相同维度组合的数据，排序后设置行号并转换金额单位
     */
    private void rebuildDetailData() {
        // Merges records with the same non-page dimension values, sorts them, drops parent-period
        // rows that have child-period rows, numbers the rows and converts every amount to the
        // template unit.
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        // 按非页面维度的维度组合分组
        List<Long> pageDimensionIdList = analysisTemplate.getAllTemplateDim().stream().filter(templateDim -> templateDim.getLocation() == DimLocation.PAGE).map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // Page dimensions are left out of the key, so records that differ only in a page
        // dimension, such as org on the page, fall into one group and are summed.
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(
                rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd, td -> !pageDimensionIdList.contains(td.getDimensionId()))
        ));
        // 按维度组合合并数据
        List<ReportData> mergeResult = new ArrayList<>(123);
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            // groupingBy never creates an empty group, so this branch always means exactly one
            // record, which is kept unchanged.
            if (dataList.size() <= 1) {
                mergeResult.add(dataList.get(0));
                continue;
            }
            // The merged record is a copy of the first with amounts cleared. Records are summed
            // only while their report period matches the first one's, so [P1:10, P1:5, P2:7] gives
            // 15 and the P2 record is not added.
            ReportData mergeData = new ReportData(dataList.get(0));
            mergeData.clearAmt();
            for (ReportData reportData : dataList) {
                // 编报期间不同时停止合并
                if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())){
                    break;
                }
                mergeData.addPlanAmt(reportData.getPlanAmt());
                mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
                mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                mergeData.addLockAmt(reportData.getLockAmt());
                mergeData.addActAmt(reportData.getActAmt());
            }
            mergeResult.add(mergeData);
        }

        // The parent ids are collected from every sorted record before any record is removed, so a
        // parent period with at least one child-period record is marked.
        Set<Long> needRemovePeriodMemberIds = new HashSet<>();
        List<ReportData> sortedList = mergeResult.stream().sorted(this.getReportDataComparator()).collect(Collectors.toList());
        sortedList.forEach(item -> collectNeedRemoveId(item, needRemovePeriodMemberIds));

        // 需要将所有对应的明细数据单位进行转换
        AmountUnit templateAmountUnit = analysisTemplate.getAmountUnit();
        // The template's unit was set from the header in fillTemplateInfo and is the target of
        // every conversion below.
        AmountUnitEnum templateAmountUnitEnum = AmountUnit.convert(templateAmountUnit);
        TemplateDim totalDim = null;
        TemplateDim expandDim = null;
        // If several dimensions are flagged, the last total-row one and the last expand one in
        // template order are used.
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if(templateDim.isExpand()){
                expandDim = templateDim;
            }
        }

        // 移除存在子期间数据的父期间数据
        sortedList.removeIf(reportData -> needRemovePeriodMemberIds.contains(reportData.getDimValByDimType(DimensionType.PERIOD)));
        // Detail periods are present only if getAnalysisReportInstance kept the detail period
        // type, which happens only when the header includes detail report types.
        boolean isDetailPeriod = analysisReport.getReportPeriodType().getDetailPeriodType() != null;
        int rowOffset = analysisTemplate.getDataStartRow(isDetailPeriod);
        // 统计模板同时存在合计行和展开维度时，起始行减一
        rowOffset = analysisTemplate.getTemplateUse() == TemplateUseType.STATISTIC && totalDim != null && expandDim != null ? rowOffset - 1 : rowOffset;
        // Rows are numbered from the offset in sorted order. Example: data start row 3 on a
        // statistic template with both a total row and an expand dimension gives offset 2, so the
        // records go to rows 2, 3, 4 and so on.
        for (int i = 0; i < sortedList.size(); i++) {
            ReportData reportData = sortedList.get(i);
            // 设置行号并转换金额单位
            reportData.setRow(i + rowOffset);
            // Each record converts from its own unit, so records in different units end up in the
            // same template unit.
            AmountUnitEnum reportDataAmountUnit = AmountUnit.convert(reportData.getAmountUnit());
            reportData.setPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanReferenceAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setActAmt(AmountCurrencyRateHelper.convertAmt(reportData.getActAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getReportPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setLockAmt(AmountCurrencyRateHelper.convertAmt(reportData.getLockAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getOriginalPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 金额类明细维度的值同样转换单位
            for (int j = 0; j < reportData.getDimList().size(); j++) {
                // Amount-type detail dimensions keep their values in dimValList. A BigDecimal or a
                // non-empty string is converted and written back as a string; empty strings stay
                // as they are, and a non-numeric string makes new BigDecimal throw
                // NumberFormatException.
                TemplateDim templateDim = reportData.getDimList().get(j);
                if (templateDim.isDetailDim() && templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
                    Object val = reportData.getDimValList().get(j);
                    if (val instanceof BigDecimal) {
                        BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val, reportDataAmountUnit, templateAmountUnitEnum);
                        reportData.getDimValList().set(j, newAmount.toString());
                    } else if (val instanceof String){
                        String amountStr = (String) val;
                        if (EmptyUtil.isNotEmpty(amountStr)){
                            BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr), reportDataAmountUnit, templateAmountUnitEnum);
                            reportData.getDimValList().set(j, newAmount.toString());
                        }
                    }
                }
            }
        }
        // Rows that were merged away or removed are no longer in the report; only the numbered
        // list remains.
        analysisReport.setReportDataList(sortedList);
    }

    /**
     * 获取分析报告数据排序
     *
     * @return {@link Comparator}<{@link ReportData}>
     */
    private Comparator<ReportData> getReportDataComparator() {
        // 排序数据项获取
        TemplateDim sortDim = analysisTemplate.getAllTemplateDim().stream().filter(TemplateDim::isDefaultSortItem)
                .findFirst().orElse(null);
        // Without a default sort item the first org template dimension is used, and orgDim.get(0)
        // throws if the template has none.
        if (Objects.isNull(sortDim)) {
            logger.warn("默认排序被关闭");
            List<TemplateDim> orgDim = analysisTemplate.getAllTemplateDim()
                    .stream()
                    .filter(item -> item.getDimType().isOrgDim())
                    .collect(Collectors.toList());
            // 未设置默认排序项获取组织维度 比较器中依然按照维度顺序排列
            sortDim = orgDim.get(0);
        }
        TemplateDim finalSortDim = sortDim;
        // This local map covers all dimensions of the system, not only the main ones, and hides
        // the field of the same name; toMap throws if two members share an id.
        Map<Long, DimMember> dimMemberMap = system.getDimList()
                .stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 排序维度以外参与默认比较的主维度，按分析维度顺序排列
        List<TemplateDim> sortMainDimList = analysisTemplate.getAllTemplateDim().stream()
                .filter(item -> item.getDimType().isDefaultCompareMainDimension())
                .filter(item -> !item.getDimensionId().equals(finalSortDim.getDimensionId()))
                .sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
                .collect(Collectors.toList());
        // 先按排序维度比较，相同时再按主维度顺序比较
        return (o1, o2) -> {
            // 具体明细维度与普通维度类型值get不同
            if (finalSortDim.isDetailDim()) {
                // Detail sort dimensions are compared as strings, so "100" sorts before "20". A
                // missing value sorts last; two missing values and equal strings fall through to
                // the main-dimension tie-breakers.
                Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                if (o1Value == null || o2Value == null) {
                    // 只要有一个为空就直接扔在后面，都为空时按主维度比较
                    if (o1Value != null || o2Value != null) {
                        return o1Value == null ? 1 : -1;
                    }
                    return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
                }
                int stringResult = o1Value.toString().compareTo(o2Value.toString());
                if (!NumberUtils.equalsZero(stringResult)) {
                    return stringResult;
                }
                return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
            }
            // Non-detail sort dimensions compare by member sort code; ties go through the
            // remaining main dimensions in analysis order.
            int firstCompare = sortByDimType(dimMemberMap, finalSortDim, o1, o2);
            if (!NumberUtils.equalsZero(firstCompare)) {
                return firstCompare;
            }
            return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
        };
    }

    /**
     * Reads both records' values for the dimension. A missing value sorts first, two missing
     * values tie, and otherwise the members found by id are ordered by their sort codes.
     */
    private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
        Object o1Value = o1.getDimValByDimensionId(finalSortDim.getDimensionId());
        Object o2Value = o2.getDimValByDimensionId(finalSortDim.getDimensionId());
        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        }
        if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        }
        // 都为空 就按照接下来的维度比较
        if (Objects.isNull(o1Value)) {
            // Returning 0 lets defaultSortResult move on to the next dimension instead of deciding
            // on missing values.
            return 0;
        }
        DimMember dimMember1 = dimMemberMap.get(o1Value);
        DimMember dimMember2 = dimMemberMap.get(o2Value);
        int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
        if (!NumberUtils.equalsZero(result)) {
            return result;
        }
        return 0;
    }


    /**
     * Returns the first non-zero comparison over the main dimensions in the given order; if all of
     * them tie, the records keep the order the stable sort gives them.
     */
    private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
        for (TemplateDim templateDim : sortMainDimList) {
            int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Looks up the record's period member in the main-dimension map; if the member still has a
     * parent, such as a detail child under a flattened member, that parent is marked so its own
     * rows are removed.
     */
    private void collectNeedRemoveId(ReportData reportData, Set<Long> needRemovePeriodMemberIds) {
        DimMember periodMember = dimMemberMap.get(reportData.getDimValByDimType(DimensionType.PERIOD));
        if (periodMember.getParent() != null) {
            needRemovePeriodMemberIds.add(periodMember.getParent().getId());
        }
    }

    /**
     * Both callers pass through here, so detail templates never get the inherited rebuild, and
     * unit conversion for them happens only in rebuildDetailData.
     */
    @Override
    protected void doRebuildData(boolean convertUnit) {
        if (!this.isDetail()) {
            super.doRebuildData(convertUnit);
        }
    }

    /**
     * Needs buildSystem to have run, because the scopes copy the header org list and the cell
     * check reads the virtual report type id. The cell check comes last so that it counts the
     * final scopes, including the metric column swap.
     */
    @Override
    public void buildTemplate() {
        this.analysisTemplate = this.templateRepository.loadTemplate(this.header.getAnalysisTemplateId());
        this.fillTemplateInfo();
        this.fillTemplateMemberScope();
        // 检查单元格数量上限
        this.enforceMaxCellSize();
    }

    /**
     * 强制最大单元格数量检查，导出模式除外
     *
     */
    private void enforceMaxCellSize() {
        // Export mode skips the check entirely, so exports can exceed the display limit.
        if (this.header.isExportMode()){
            // 导出模式不做此限制
            return;
        }
        AnalyseTemplateParamDTO analyseTemplateParamDTO = new AnalyseTemplateParamDTO();
        analyseTemplateParamDTO.setSystem(this.system);
        analyseTemplateParamDTO.setTemplate(analysisTemplate.serializeClone());
        // The header's report type id is the virtual mixed one at this point, set by
        // createVirtualPeriod.
        analyseTemplateParamDTO.setReportPeriodId(this.header.getReportTypeId());
        analyseTemplateParamDTO.setContainDetailReportType(this.header.isContainDetailReportType());
        analyseTemplateParamDTO.setDisplayCurrency(this.header.isDisplaycurrency());
        analyseTemplateParamDTO.setPeriodId(this.header.getPeriodId());
        analyseTemplateParamDTO.setMaxCellSize(MAX_QUERY_CELL_COUNT);
        analyseTemplateParamDTO.setReportCurrencyId(this.header.getReportCurrency());

        FpmOperateResult<Void> maxCellSizeResult = this.templateService.checkStaticsTemplateMaxCellSize(analyseTemplateParamDTO);
        // The exception carries the limit, and the message asks the user to switch to export for
        // the full data.
        if (!maxCellSizeResult.isSuccess()) {
            String message = String.format(ResManager.loadKDString("查询结果数据量过大，已超过%1$s个单元格的页面展示上限。是否切换到导出方式获取完整数据？", "SynthesisReportDataBuildServiceImpl_2", "tmc-fpm-business", new Object[0]), MAX_QUERY_CELL_COUNT);
            throw new SynthesisDataExceedLimitException(message, (long) MAX_QUERY_CELL_COUNT);
        }
    }

    /**
     * 填充模板成员范围
     */
    private void fillTemplateMemberScope() {
        // Only visible dimensions get scopes. Each type copies the matching header selection, and
        // custom dimensions look up the header's map by the dimension's number, falling back to an
        // empty list. addAllMemberIfNeed then runs for every dimension before period scopes are
        // reordered.
        List<TemplateDim> allTemplateDim = analysisTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isVisible).collect(Collectors.toList());
        TemplateDim amtDim = null;
        for (TemplateDim templateDim : allTemplateDim) {
            switch (templateDim.getDimType()) {
                case CURRENCY:
                    templateDim.setMemberScope(this.header.getCurrency());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(this.header.getPeriodId());
                    // The period total is dropped when the periods mix types, since a single sum
                    // across them would combine different period lengths.
                    if (this.isForceRemoveSummaryOfPeriod){
                        // 存在多种期间类型时不显示期间合计
                        templateDim.setIncludeSum(false);
                    }
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(this.header.getSubjects());
                    break;
                //结算方式
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(this.header.getSettlementMethod());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(this.header.getCompany());
                    break;
                case ORG:
                    templateDim.setMemberScope(this.header.getOrg());
                    break;
                case CUSTOM:
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    templateDim.setMemberScope(this.header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList()));
                    break;
                default:
                    break;
            }
            addAllMemberIfNeed(templateDim);
            // 期间成员按长编码排序
            if (templateDim.getDimType().isPeriodDim()) {
                // Keeps only members in the scope and orders them by long number, so the header's
                // selection order does not decide column order.
                Dimension periodDim = this.system.getMainDimensionByDimensionId(templateDim.getDimensionId());
                List<Long> sortedMember = periodDim.getAllDimMemberList().stream()
                        .filter(p -> templateDim.getMemberScope().contains(p.getId()))
                        .sorted(Comparator.comparing(DimMember::getLongNumber))
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                templateDim.setMemberScope(sortedMember);
            }
            // 记录可见的计划金额明细维度
            if (templateDim.isDetailDim() && templateDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT && templateDim.isVisible()){
                // If more than one visible plan-amount detail dimension exists, the last one is
                // replaced.
                amtDim = templateDim;
            }
        }
        // 处理指标维度
        TemplateDim metricTplDim = this.analysisTemplate.getMetricTplDim();
        // The metric dimension always takes the header's metric ids as its scope, whether or not
        // the column swap below happens.
        metricTplDim.setMemberScope(this.header.getMetricIds());
        // In detail templates the metric dimension takes the plan-amount column's place and keeps
        // its total-row flag, so each metric becomes its own expanded column at level 1.
        if (isDetail() && amtDim != null){
            // 明细模板中用指标维度替换金额列
            int idxOfAmount = analysisTemplate.getColDimList().indexOf(amtDim);
            metricTplDim.setTotalRow(amtDim.isTotalRow());
            metricTplDim.setExpand(true);
            metricTplDim.setLevel(1);
            metricTplDim.setDimensionName(ResManager.loadKDString("分析指标", "SynthesisReportDataBuildServiceImpl_0", "tmc-fpm-business", new Object[0]));
            analysisTemplate.getColDimList().set(idxOfAmount, metricTplDim);
        }
        // 明细模板按需添加科目流程列
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(this.analysisTemplate, this.system);
        // 币种成员范围按编码排序
        this.currencyMemberScopeSort();
    }

    /**
     * The header's amount unit becomes the template's unit, which rebuildDetailData later converts
     * to.
     */
    private void fillTemplateInfo(){
        this.analysisTemplate.setAmountUnit(header.getAmountUnit());
    }

    /**
     * Looks up the virtual report type by the header's id. When detail report types are excluded,
     * its detail period type is cleared on the shared system object, which later controls
     * isDetailPeriod in rebuildDetailData. Detail templates return early; otherwise every main
     * dimension placed on the page is registered as a sum dimension so data is combined across it.
     */
    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        AnalysisReport analysisReport = new AnalysisReport();
        Long reportPeriodId = this.header.getReportTypeId();
        ReportPeriodType reportPeriodType = this.system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        analysisReport.setAnalysisReportType(this.header.getAnalysisReportType());
        analysisReport.setSystemId(this.system.getId());
        analysisReport.setTemplate(this.analysisTemplate);
        // 兼顾不显示明细数据选项
        if (!header.isContainDetailReportType()) {
            // This changes the system's report type object itself, not only the report's view of
            // it.
            reportPeriodType.setDetailPeriodType(null);
        }
        analysisReport.setReportPeriodType(reportPeriodType);
        analysisReport.setPeriodMemberList(this.getPeriodMemberList());
        // This calls the inherited no-argument overload; the private two-argument method in this
        // class is a different method.
        analysisReport.setCompanyMemberList(getOrgMemberList());
        analysisReport.setName(this.analysisTemplate.getName());
        analysisReport.setInitFlag(false);
        analysisReport.setReportDataList(new ArrayList<>(128));
        if (isDetail()) {
            return analysisReport;
        }
        // 如果页面格包含主维度的时候，数据需先要进行合并展示
        Optional<TemplateDim> pageCurrencyExist = analysisTemplate.getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isCurrencyDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        // Org and period are checked the same way as currency; each one found on the page adds its
        // main dimension id.
        Optional<TemplateDim> pageOrgExist = analysisTemplate.getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        Optional<TemplateDim> pagePeriodExist = analysisTemplate.getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isPeriodDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        // 只要是页面格过滤的维度，都需要将原始数据合并
        if (pageCurrencyExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.CURRENCY).getId());
        }
        if (pageOrgExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.ORG).getId());
        }
        if (pagePeriodExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.PERIOD).getId());
        }
        return analysisReport;
    }

    /**
     * Requires at least one report type. After createVirtualPeriod that list holds only the mixed
     * type, so members are gathered by its period type and the virtual id, kept only if selected
     * in the header and ordered by long number.
     */
    @Override
    protected List<PeriodMember> getPeriodMemberList() {

        if(CollectionUtils.isEmpty(this.system.getReportTypeList())){
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。", "SynthesisReportDataBuildServiceImpl_1", "tmc-fpm-business", new Object[0]));
        }
        ReportPeriodType reportPeriodType = this.system.getReportTypeList().get(0);
        Dimension periodDim = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        PeriodType periodType = reportPeriodType.getPeriodType();
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getAllMemberByPeriodTypeAndPeriodId(periodType, virtualPeriodTypeId));
        }
        List<Long> periodId = this.header.getPeriodId();
        return reportPeriodMemList.stream()
                .filter(p-> periodId.contains(p.getId()))
                .sorted(Comparator.comparing(DimMember::getLongNumber))
                .collect(Collectors.toList());
    }


    /**
     * The exchange rate table comes from the body system record's ratetype field; the rate date is
     * taken from the header.
     */
    @Override
    protected void initExchangeTableInfo() {
        QFilter exQFilter = new QFilter("id", "=", this.system.getId());
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_bodysysmanage", "ratetype", new QFilter[]{exQFilter});
        this.analysisReport.setExchangeRateTableId(exchangeRate.getLong("ratetype"));
        this.analysisReport.setExchangeRateDate(this.header.getExchangeRateDate());
    }

    /**
     * Merges the selected report types into one mixed report type with a new global id, and puts
     * it in place of all the system's report types. The matching period members are flattened into
     * top-level members of that type, and when detail report types are included each one gets
     * detail children of the mixed-detail type.
     */
    private void createVirtualPeriod() {
        List<DimMember> periodMembers = this.header.getPeriodId().stream().map(this.dimMemberMap::get).collect(Collectors.toList());
        Map<PeriodType, List<PeriodMember>> periodTypeListMap = periodMembers.stream()
                .filter(Objects::nonNull)
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(PeriodMember::getPeriodType));
        // Groups the selected period members by period type; two or more groups turn off the
        // period total later.
        if (periodTypeListMap.size() > 1) {
            isForceRemoveSummaryOfPeriod = true;
        }
        // 过滤出本次查询的编报类型
        List<ReportPeriodType> reportPeriodTypeList = this.system.getReportTypeList().stream()
                .filter(reportPeriodType -> this.header.getReportTypeIdList().contains(reportPeriodType.getReportPeriodId()))
                .collect(Collectors.toList());
        // 合并为一个混合编报类型
        ReportPeriodType mixPeriodType = new ReportPeriodType();
        // The name and number are the selected types' values joined with underscores, for example
        // types numbered X and Y give "X_Y".
        mixPeriodType.setName(reportPeriodTypeList.stream().map(ReportPeriodType::getName).collect(Collectors.joining("_")));
        mixPeriodType.setNumber(reportPeriodTypeList.stream().map(ReportPeriodType::getNumber).collect(Collectors.joining("_")));
        Optional<ReportPeriodType> findDetailPeriodType = reportPeriodTypeList.stream()
                .filter(reportPeriodType -> reportPeriodType.getDetailPeriodType() != null).findFirst();
        findDetailPeriodType.ifPresent(reportPeriodType -> mixPeriodType.setDetailPeriodType(reportPeriodType.getDetailPeriodType()));
        // 这里要构建虚拟的期间
        virtualPeriodTypeId = DB.genGlobalLongId();
        // This id links the mixed report type, the header and every flattened period member.
        mixPeriodType.setReportPeriodId(virtualPeriodTypeId);
        mixPeriodType.setDetailPeriodType(PeriodType.MIX_DETAIL);
        mixPeriodType.setPeriodType(PeriodType.MIX);
        // 用混合编报类型替换体系中的编报类型
        this.system.getReportTypeList().clear();
        // After this the system has one report type, so getPeriodMemberList's get(0) returns the
        // mixed type.
        this.system.getReportTypeList().add(mixPeriodType);
        this.header.setReportTypeId(virtualPeriodTypeId);
        // 筛选属于所选编报类型的期间成员
        Dimension periodDimension = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        // A member is kept if its period type id is a selected report type and its period type
        // matches that report type's, or if it is a month-week or year-week member under a
        // month-week report type.
        Map<Long, ReportPeriodType> reportPeriodTypeMap = reportPeriodTypeList.stream()
                .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, v -> v));
        List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();
        List<PeriodMember> filterMembers = new ArrayList<>(allDimMemberList.size());
        for (DimMember dimMember : allDimMemberList) {
            PeriodMember periodMember = (PeriodMember) dimMember;
            if (!reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId())) {
                continue;
            }
            PeriodType periodType = periodMember.getPeriodType();
            if (periodType == reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType()) {
                filterMembers.add(periodMember);
                continue;
            }
            // 月周编报类型同时保留月周和年周期间
            List<PeriodType> weekPeriodTypeList = Arrays.asList(PeriodType.MONTH_WEEK, PeriodType.YEAR_WEEK);
            if (weekPeriodTypeList.contains(periodType) && reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType() == PeriodType.MONTH_WEEK) {
                filterMembers.add(periodMember);
            }
        }
        // 期间成员改为混合期间类型下的平级节点，含明细时补齐明细子成员
        for (PeriodMember dimMember : filterMembers) {
            // Each kept member is moved to the virtual type and cut from its parent, so all
            // selected periods sit side by side as top-level members.
            dimMember.setPeriodTypeId(virtualPeriodTypeId);
            // 形成打平节点
            dimMember.setParent(null);
            // A member with no children gets a copy of itself, with a new id, as its only detail
            // child and stops being a leaf, so every period has a detail row when detail data is
            // shown.
            dimMember.setParentId(null);
            dimMember.setPeriodType(PeriodType.MIX);
            if (this.header.isContainDetailReportType()) {
                if (dimMember.getChildren().size() == 0) {
                    // 没有子成员时复制自身作为明细子成员
                    PeriodMember copy = (PeriodMember) dimMember.copy();
                    // Existing children keep their own ids and are only retyped to the
                    // mixed-detail type under the virtual id.
                    copy.setParent(dimMember);
                    copy.setId(DB.genGlobalLongId());
                    copy.setParentId(dimMember.getId());
                    copy.setPeriodType(PeriodType.MIX_DETAIL);
                    dimMember.getChildren().add(copy);
                    dimMember.setLeaf(false);
                } else {
                    for (DimMember child : dimMember.getChildren()) {
                        PeriodMember periodChild = (PeriodMember) child;
                        periodChild.setPeriodType(PeriodType.MIX_DETAIL);
                        periodChild.setPeriodTypeId(virtualPeriodTypeId);
                    }
                }
            }
        }
    }

    /**
     * 查询过程处理类
     *
     * @return {@link QueryConditionProcessor<?>}
     */
    private QueryConditionProcessor<?> getProcessor() {
        // Detail templates always use the relation processor; non-detail templates use the Shrek
        // processor when the data comes from multi-dimensional storage, otherwise the relation
        // one.
        if (isDetail()) {
            return new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
        }
        return isFromMultiDim() ? new SynthesisShrekQueryConditionProcessor(this.header) : new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
    }

    /**
     * The service type is chosen by the same rule as the processor. analysisReport must already be
     * set, since the service and the period strategy take it here. The service gets the header org
     * strategy, the period strategy, the common strategy, the inner-cancel processing and the
     * processor.
     */
    private AbstractAnalysisReportDataService getDataService() {
        QueryConditionProcessor<?> queryConditionProcessor = this.getProcessor();
        AbstractAnalysisReportDataService dataService;
        if (isDetail()) {
            dataService = new SynthesisRelationAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds);
        } else {
            dataService = isFromMultiDim() ?
                    new SynthesisShrekAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds) :
                    new SynthesisRelationAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds);
        }
        return dataService
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg(), true))
                .addDimensionMemberStrategy(new SynthesisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(this.header, this.analysisReport, this.system))
                .addQueryConditionProcessor(queryConditionProcessor);
    }

    /**
     * Reads the loaded template, so any call before buildTemplate would fail.
     */
    private boolean isDetail() {
        return this.analysisTemplate.getTemplateType().isDetail();
    }

    /**
     * 在详细模板中币种范围需要单独处理排序问题
     */
    private void currencyMemberScopeSort() {
        // Only detail templates are reordered. The first currency column's scope is rewritten in
        // ascending member number order, so numbers "B" then "A" become "A", "B"; ids not found
        // among the currency dimension's members drop out.
        if (this.isDetail()) {
            List<TemplateDim> currencyDim = this.analysisTemplate.getColDimList()
                    .stream()
                    .filter(item -> item.getDimType().isCurrencyDim())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(currencyDim)) {
                return;
            }
            TemplateDim templateDim = currencyDim.get(0);
            if (CollectionUtils.isEmpty(templateDim.getMemberScope())) {
                return;
            }
            Set<Long> currencyMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
            Dimension currency = this.system.getMainDimensionByDimType(DimensionType.CURRENCY);
            List<Long> sortMemberScope = new ArrayList<>(templateDim.getMemberScope().size());
            List<DimMember> allDimMemberList = currency.getAllDimMemberList()
                    .stream()
                    .sorted(Comparator.comparing(DimMember::getNumber))
                    .collect(Collectors.toList());
            for (DimMember dimMember : allDimMemberList) {
                if (!currencyMemberScopeSet.contains(dimMember.getId())) {
                    continue;
                }
                sortMemberScope.add(dimMember.getId());
            }
            templateDim.setMemberScope(sortMemberScope);
        }
    }
}

/*
 * Runs the combined query against the multidimensional cube, passing the member map built by the
 * registered condition processor.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.OlapServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * 合并查询：从多维库的资金计划立方体取数
 */
public class SynthesisShrekAnalysisReportDataService extends AbstractAnalysisReportDataService {

    public SynthesisShrekAnalysisReportDataService(FundPlanSystem system, AnalysisReport analysisReport, List<Long> queryAllDimensionIds) {
        super(system, analysisReport, queryAllDimensionIds);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected DynamicObjectCollection queryData(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // The cast needs a processor that returns a map of member collections, such as
        // SynthesisShrekQueryConditionProcessor; the unchecked generic cast itself is not
        // verified.
        Map<String, Collection<?>> members = (Map<String, Collection<?>>) queryConditionProcessor.process(reportTypeId, dimensionList, dimValList);
        // Each map key is a cube dimension number, and its collection lists the members to fetch.
        return OlapServiceHelper.queryData("fpm_cube", members);
    }
}

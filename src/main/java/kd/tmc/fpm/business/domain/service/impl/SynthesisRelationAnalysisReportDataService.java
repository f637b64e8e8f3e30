/*
 * Runs the combined query against the relational report-data entity, using the QFilter built by
 * the registered condition processor.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * 合并查询：从关系库的报表数据取数
 */
public class SynthesisRelationAnalysisReportDataService extends AbstractAnalysisReportDataService {

    public SynthesisRelationAnalysisReportDataService(FundPlanSystem system, AnalysisReport analysisReport, List<Long> queryAllDimensionIds) {
        super(system, analysisReport, queryAllDimensionIds);
    }

    @Override
    protected DynamicObjectCollection queryData(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // The cast needs a processor that returns a QFilter, such as
        // SynthesisRelationQueryConditionProcessor; any other result type fails with
        // ClassCastException.
        QFilter filter = (QFilter) queryConditionProcessor.process(reportTypeId, dimensionList, dimValList);
        // Selects every field, so the dimension numbers and amount columns read later are all
        // present.
        return QueryServiceHelper.query("fpm_reportdata", "*", filter.toArray());
    }
}

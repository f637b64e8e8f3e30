/*
 * Builds the relational QFilter for a combined query from the header's body system, the report
 * type, the template's detail flag and each dimension's member list.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * 关系库查询条件：体系、编报类型、明细或固定数据及各维度成员
 */
public class SynthesisRelationQueryConditionProcessor implements QueryConditionProcessor<QFilter> {
    private final AnalysisHeader header;
    private final Template template;

    public SynthesisRelationQueryConditionProcessor(AnalysisHeader header, Template template) {
        this.header = header;
        this.template = template;
    }

    @Override
    public QFilter process(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // The detail condition keeps detail and non-detail data apart to match the template type.
        QFilter filter = new QFilter("bodysys", "=", header.getBodySystemId())
                .and("reporttype", "=", reportTypeId)
                .and("detail", "=", template.getTemplateType().isDetail());
        for (int i = 0; i < dimensionList.size(); i++) {
            // 没有成员范围的维度不过滤
            if (dimValList.get(i) != null) {
                // The dimension number is the filter field, and an empty but non-null list still
                // adds an in-condition.
                filter.and(dimensionList.get(i).getNumber(), "in", dimValList.get(i));
            }
        }
        return filter;
    }
}

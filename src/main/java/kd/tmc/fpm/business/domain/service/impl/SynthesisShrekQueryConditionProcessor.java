/*
 * Builds the cube member map for a combined query: the body system and report type as
 * single-member entries, then each dimension's number with its member list.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * 多维库查询条件：体系、编报类型及各维度编码对应的成员
 */
public class SynthesisShrekQueryConditionProcessor implements QueryConditionProcessor<Map<String, Collection<?>>> {
    private final AnalysisHeader header;

    public SynthesisShrekQueryConditionProcessor(AnalysisHeader header) {
        this.header = header;
    }

    @Override
    public Map<String, Collection<?>> process(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // The LinkedHashMap keeps entries in insertion order: body system, report type, then
        // dimensions in list order.
        Map<String, Collection<?>> members = new LinkedHashMap<>();
        members.put("bodysys", Collections.singletonList(header.getBodySystemId()));
        members.put("reporttype", Collections.singletonList(reportTypeId));
        for (int i = 0; i < dimensionList.size(); i++) {
            // 没有成员范围的维度不过滤
            if (dimValList.get(i) != null) {
                // A later entry with the same number replaces the earlier one, because put
                // overwrites the existing key.
                members.put(dimensionList.get(i).getNumber(), dimValList.get(i));
            }
        }
        return members;
    }
}

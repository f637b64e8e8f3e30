/*
 * Gives the member range of period dimensions for combined queries: the report's periods, plus
 * their child periods when the report type has a detail period type.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 合并查询期间成员范围：分析表的期间，含明细期间类型时加上其明细期间
 */
public class SynthesisPeriodMemberStrategy implements DimensionMemberStrategy {
    private final AnalysisReport analysisReport;

    public SynthesisPeriodMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public boolean support(Dimension dimension) {
        return dimension.getDimType().isPeriodDim();
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        // Both dimension and templateDim are ignored; only the report's period type decides
        // whether child periods are added.
        boolean containDetail = analysisReport.getReportPeriodType().getDetailPeriodType() != null;
        List<Object> memberIds = new ArrayList<>();
        for (PeriodMember periodMember : analysisReport.getPeriodMemberList()) {
            memberIds.add(periodMember.getId());
            if (containDetail) {
                // Children are added without an enable check. Two periods with four children each
                // give 2 + 8 = 10 ids, each parent listed before its own children.
                periodMember.getChildren().stream().map(DimMember::getId).forEach(memberIds::add);
            }
        }
        return memberIds;
    }
}

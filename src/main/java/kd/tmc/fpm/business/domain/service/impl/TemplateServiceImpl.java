/*
 * Checks whether an analysis template would produce too many cells, counting members of each
 * non-period, non-metric dimension, the period count and the metric count. It returns an error
 * result when the product exceeds the configured maximum.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;

/**
 * 模板服务实现
 */
public class TemplateServiceImpl implements ITemplateService {

    /**
     * 单元格数 = 页面、行、列维度成员数之积 × 期间数（含明细期间） × 指标数，显示报告币种时再翻倍
     */
    @Override
    public FpmOperateResult<Void> checkStaticsTemplateMaxCellSize(AnalyseTemplateParamDTO paramDTO) {
        Template template = paramDTO.getTemplate();
        long cellSize = 1;
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            // 期间和指标单独计数
            if (templateDim.getDimType().isPeriodDim() || templateDim.getDimType() == DimensionType.METRIC) {
                continue;
            }
            // An empty scope counts as 1, so the product never becomes zero; e.g. 3 org members
            // and 5 subjects give 15.
            cellSize *= Math.max(1, templateDim.getMemberScope().size());
        }
        cellSize *= getPeriodCount(paramDTO);
        // Continuing the example, 15 × 2 periods × 4 metrics = 120, which becomes 240 when the
        // report currency is shown.
        cellSize *= Math.max(1, template.getMetricTplDim().getMemberScope().size());
        // 每个金额另显示一个报告币种金额
        if (paramDTO.isDisplayCurrency() && paramDTO.getReportCurrencyId() != null) {
            cellSize *= 2;
        }
        // Only a strict excess fails, so a count equal to the maximum passes.
        return cellSize > paramDTO.getMaxCellSize() ? FpmOperateResult.error() : FpmOperateResult.success();
    }

    /**
     * 所选期间数，含明细编报类型时加上其在该编报类型下的明细期间数
     */
    private long getPeriodCount(AnalyseTemplateParamDTO paramDTO) {
        List<Long> periodIds = paramDTO.getPeriodId();
        long count = periodIds.size();
        // Counts children of the selected periods whose period type id equals the DTO's report
        // period id. For example, 2 periods with 4 matching children each give 2 + 8 = 10.
        if (paramDTO.isContainDetailReportType()) {
            count += paramDTO.getSystem().getMainDimensionByDimType(DimensionType.PERIOD).getMemberList(PeriodMember.class).stream()
                    .filter(period -> periodIds.contains(period.getId()))
                    .flatMap(period -> period.getChildren().stream())
                    .filter(child -> Objects.equals(((PeriodMember) child).getPeriodTypeId(), paramDTO.getReportPeriodId()))
                    .count();
        }
        // Never below 1, so an empty selection does not zero the cell count.
        return Math.max(1, count);
    }
}

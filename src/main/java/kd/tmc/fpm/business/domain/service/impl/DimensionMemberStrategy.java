/*
 * Strategy contract: support picks the dimensions a strategy handles, and getMemberIds gives their
 * query member ids.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 维度查询成员范围策略
 */
public interface DimensionMemberStrategy {
    boolean support(Dimension dimension);

    List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim);
}

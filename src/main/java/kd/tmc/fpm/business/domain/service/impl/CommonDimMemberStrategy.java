/*
 * Fallback member strategy for any dimension: it returns the template dimension's own member
 * scope.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 通用维度成员范围：模板维度的成员范围
 */
public class CommonDimMemberStrategy implements DimensionMemberStrategy {

    @Override
    public boolean support(Dimension dimension) {
        return true;
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        // Returns a new list, so callers can change it without touching the template; a null scope
        // makes the ArrayList constructor throw.
        return new ArrayList<>(templateDim.getMemberScope());
    }
}

/*
 * Builds a data-source query condition of type T from a report type and index-aligned dimension
 * and member lists.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 把编报类型和各维度的成员范围转为数据源的查询条件
 */
public interface QueryConditionProcessor<T> {
	T process(Long reportTypeId, List<Dimension> dimensionList, List<List<Object>> dimValList);
}

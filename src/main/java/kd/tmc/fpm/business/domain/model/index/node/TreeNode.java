/*
 * Leaf of the dimension index: one dimension combination and the data objects added under it, in
 * add order. DimensionIndexTree fills the list, which is exposed directly.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 索引叶子节点：一个维度组合及其数据
 */
public class TreeNode {
	private final DimensionInfoBean dimInfoBean;
	private final List<Object> dataList = new ArrayList<>();

	public TreeNode(DimensionInfoBean dimInfoBean) {
		this.dimInfoBean = dimInfoBean;
	}

	public DimensionInfoBean getDimInfoBean() {
		return dimInfoBean;
	}

	public List<Object> getDataList() {
		return dataList;
	}
}

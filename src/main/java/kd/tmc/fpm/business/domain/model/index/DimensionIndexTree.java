/*
 * Groups data objects by dimension value combination and keeps one leaf per distinct combination,
 * in first-insertion order. Keys depend on DimensionInfoBean's equals and hashCode.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 按维度组合索引报表数据，每个组合一个叶子
 */
public class DimensionIndexTree {
	private final Map<DimensionInfoBean, TreeNode> leafMap = new LinkedHashMap<>();

	public void add(DimensionInfoBean dimInfoBean, Object data) {
		// The first add for a key creates its leaf, and later adds append to the same leaf.
		leafMap.computeIfAbsent(dimInfoBean, TreeNode::new).getDataList().add(data);
	}

	public List<TreeNode> getLeafList() {
		// Returns a fresh list, but the nodes in it are the live leaves.
		return new ArrayList<>(leafMap.values());
	}

	public TreeNode find(DimensionInfoBean dimInfoBean) {
		return leafMap.get(dimInfoBean);
	}
}

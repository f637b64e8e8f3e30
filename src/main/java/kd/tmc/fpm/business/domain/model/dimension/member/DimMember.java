/*
 * Dimension member node that holds identity, ordering and enabled data plus parent and child links
 * for a member tree. The links are set from outside; the class itself only derives depth and makes
 * childless copies.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员
 */
public class DimMember implements Cloneable {
	private Long id;
	private String number;
	private String name;
	private String longNumber;
	private Integer sortCode;
	private boolean enable;
	/**
	 * Defaults to true until a caller marks the member as having children through setLeaf.
	 */
	private boolean leaf = true;
	/**
	 * parentId and parent are set by separate setters, and nothing here keeps them in step.
	 */
	private Long parentId;
	private DimMember parent;
	private List<DimMember> children = new ArrayList<>();

	public DimMember(Long id, String number, String name, String longNumber, Integer sortCode, boolean enable) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.longNumber = longNumber;
		this.sortCode = sortCode;
		this.enable = enable;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public Integer getSortCode() {
		return sortCode;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public DimMember getParent() {
		return parent;
	}

	public void setParent(DimMember parent) {
		this.parent = parent;
	}

	public List<DimMember> getChildren() {
		return children;
	}

	// 根成员为第1级
	public int getLevel() {
		// Walks parent links recursively: a root gives 1, its child 2 and a grandchild 3.
		return parent == null ? 1 : parent.getLevel() + 1;
	}

	// 复制成员自身，不带子成员
	public DimMember copy() {
		try {
			// super.clone is shallow, so the copy shares the parent link and field values but gets
			// its own empty child list, which keeps children added to the copy out of the
			// original.
			DimMember copy = (DimMember) super.clone();
			copy.children = new ArrayList<>();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}

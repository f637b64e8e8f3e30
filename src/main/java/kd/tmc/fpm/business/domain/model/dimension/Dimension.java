/*
 * Holds one dimension with its members as a flat list; callers can take all members or only those
 * of one member subclass.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度及其全部成员（平铺）
 */
public class Dimension {
	private Long id;
	private String number;
	private DimensionType dimType;
	private List<DimMember> memberList;

	public Dimension(Long id, String number, DimensionType dimType, List<DimMember> memberList) {
		this.id = id;
		this.number = number;
		this.dimType = dimType;
		this.memberList = memberList;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public DimensionType getDimType() {
		return dimType;
	}

	public List<DimMember> getAllDimMemberList() {
		return memberList;
	}

	/**
	 * Filters by runtime type, so asking for DimMember returns every member and asking for
	 * OrgMember skips plain DimMember instances; each call builds a new list.
	 */
	public <T extends DimMember> List<T> getMemberList(Class<T> memberClass) {
		return memberList.stream().filter(memberClass::isInstance).map(memberClass::cast).collect(Collectors.toList());
	}
}

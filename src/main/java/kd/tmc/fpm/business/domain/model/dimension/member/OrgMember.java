/*
 * Marks a dimension member as an organisation member, with no extra state, so that type filters
 * can select it.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * 组织成员
 */
public class OrgMember extends DimMember {
	public OrgMember(Long id, String number, String name, String longNumber, Integer sortCode, boolean enable) {
		super(id, number, name, longNumber, sortCode, enable);
	}
}

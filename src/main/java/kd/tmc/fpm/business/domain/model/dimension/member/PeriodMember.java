/*
 * Period dimension member that also records its period granularity, the id of its report period
 * type and a start date. From itself downward, it can collect the members that match a given
 * granularity and report type.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 期间成员；periodTypeId为所属编报类型ID
 */
public class PeriodMember extends DimMember {
	private PeriodType periodType;
	private Long periodTypeId;
	private Date startDate;

	public PeriodMember(Long id, String number, String name, String longNumber, Integer sortCode, boolean enable,
			PeriodType periodType, Long periodTypeId, Date startDate) {
		super(id, number, name, longNumber, sortCode, enable);
		this.periodType = periodType;
		this.periodTypeId = periodTypeId;
		this.startDate = startDate;
	}

	public PeriodType getPeriodType() {
		return periodType;
	}

	public void setPeriodType(PeriodType periodType) {
		this.periodType = periodType;
	}

	public Long getPeriodTypeId() {
		return periodTypeId;
	}

	public void setPeriodTypeId(Long periodTypeId) {
		this.periodTypeId = periodTypeId;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * 本成员及其下级中期间类型与编报类型都匹配的成员；只沿父子关系一致的子成员向下查找
	 */
	public List<PeriodMember> getAllMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
		List<PeriodMember> result = new ArrayList<>();
		// Objects.equals lets a null periodTypeId match a member whose own id is also null.
		if (this.periodType == periodType && Objects.equals(this.periodTypeId, periodTypeId)) {
			result.add(this);
		}
		for (DimMember child : getChildren()) {
			// Children whose parent link points to another member are skipped along with their
			// subtrees; each match comes before its descendants, in child order.
			if (child.getParent() == this) {
				// Casts every child, so a child that is not a PeriodMember throws
				// ClassCastException.
				result.addAll(((PeriodMember) child).getAllMemberByPeriodTypeAndPeriodId(periodType, periodTypeId));
			}
		}
		return result;
	}
}

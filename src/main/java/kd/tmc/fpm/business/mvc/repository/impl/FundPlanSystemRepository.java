/*
 * Loads a fund plan system in one pass: the system row, then each dimension with its members
 * linked into parent-child trees, then its report types. The result is a FundPlanSystem built from
 * these lists. Members are queried once per dimension.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * 加载资金计划体系：维度、成员树及编报类型
 */
public class FundPlanSystemRepository {

	public FundPlanSystem loadSystem(Long systemId) {
		DynamicObject systemObj = QueryServiceHelper.queryOne("fpm_bodysysmanage", "multidim", new QFilter[]{new QFilter("id", "=", systemId)});
		// An unknown system id returns null rather than an empty system.
		if (systemObj == null) {
			return null;
		}
		List<Dimension> dimList = new ArrayList<>();
		for (DynamicObject dimObj : QueryServiceHelper.query("fpm_dimension", "id,number,dimtype", new QFilter[]{new QFilter("bodysys", "=", systemId)})) {
			// DimensionType.valueOf throws IllegalArgumentException for an unknown stored type
			// name.
			DimensionType dimType = DimensionType.valueOf(dimObj.getString("dimtype"));
			// Period fields are read for every dimension but used only when building PeriodMember.
			String props = "id,number,name,longnumber,sortcode,enable,parent,periodtype,reporttype,startdate";
			// The map keeps query order and allows id lookup when the tree is linked below.
			Map<Long, DimMember> memberMap = new LinkedHashMap<>();
			for (DynamicObject memberObj : QueryServiceHelper.query("fpm_member", props, new QFilter[]{new QFilter("dimension", "=", dimObj.getLong("id"))})) {
				DimMember member = createMember(dimType, memberObj);
				// A member with no stored parent keeps a null parent id and becomes a root.
				member.setParentId(memberObj.get("parent") == null ? null : memberObj.getLong("parent"));
				memberMap.put(member.getId(), member);
			}
			// 建立成员树
			for (DimMember member : memberMap.values()) {
				DimMember parent = memberMap.get(member.getParentId());
				if (parent != null) {
					member.setParent(parent);
					parent.getChildren().add(member);
					// Marks only members that have children as non-leaves; the rest keep the leaf
					// flag set when they were created.
					parent.setLeaf(false);
				}
			}
			// The member list is flat and holds roots and children alike, in query order.
			dimList.add(new Dimension(dimObj.getLong("id"), dimObj.getString("number"), dimType, new ArrayList<>(memberMap.values())));
		}
		List<ReportPeriodType> reportTypeList = new ArrayList<>();
		for (DynamicObject typeObj : QueryServiceHelper.query("fpm_reporttype", "id,name,number,periodtype,detailperiodtype", new QFilter[]{new QFilter("bodysys", "=", systemId)})) {
			ReportPeriodType reportPeriodType = new ReportPeriodType();
			reportPeriodType.setReportPeriodId(typeObj.getLong("id"));
			reportPeriodType.setName(typeObj.getString("name"));
			reportPeriodType.setNumber(typeObj.getString("number"));
			reportPeriodType.setPeriodType(PeriodType.valueOf(typeObj.getString("periodtype")));
			// The detail period type is optional; left null, the report type has no detail
			// periods.
			if (typeObj.get("detailperiodtype") != null) {
				reportPeriodType.setDetailPeriodType(PeriodType.valueOf(typeObj.getString("detailperiodtype")));
			}
			reportTypeList.add(reportPeriodType);
		}
		// The multidim flag is what isFromMultiDim reports when choosing the data source.
		return new FundPlanSystem(systemId, systemObj.getBoolean("multidim"), dimList, reportTypeList);
	}

	private DimMember createMember(DimensionType dimType, DynamicObject memberObj) {
		Long id = memberObj.getLong("id");
		String number = memberObj.getString("number");
		String name = memberObj.getString("name");
		String longNumber = memberObj.getString("longnumber");
		// The sort code is narrowed from long to int.
		Integer sortCode = (int) memberObj.getLong("sortcode");
		// Only an explicit false disables a member, so a null enable flag counts as enabled.
		boolean enable = !Boolean.FALSE.equals(memberObj.get("enable"));
		if (dimType == DimensionType.ORG) {
			return new OrgMember(id, number, name, longNumber, sortCode, enable);
		}
		if (dimType == DimensionType.PERIOD) {
			return new PeriodMember(id, number, name, longNumber, sortCode, enable, PeriodType.valueOf(memberObj.getString("periodtype")),
					memberObj.getLong("reporttype"), Date.valueOf(memberObj.getString("startdate")));
		}
		return new DimMember(id, number, name, longNumber, sortCode, enable);
	}
}

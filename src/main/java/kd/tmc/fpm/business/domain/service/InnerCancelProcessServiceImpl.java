/*
 * When the header asks for internal offset, removes report data whose company member has the same
 * number as an organisation in the query scope. Organisation ids come from
 * AnalysisOrgMemberStrategy over the header's organisations and are turned into numbers through
 * the report's company member list.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.impl.AnalysisOrgMemberStrategy;

/**
 * 内部抵消：往来单位本身是查询范围内组织（编码相同）的数据相互抵消，不计入合计
 */
public class InnerCancelProcessServiceImpl implements IVirtualDimMemberProcessService {
	private final AnalysisHeader header;
	private final AnalysisReport analysisReport;
	private final FundPlanSystem system;

	public InnerCancelProcessServiceImpl(AnalysisHeader header, AnalysisReport analysisReport, FundPlanSystem system) {
		this.header = header;
		this.analysisReport = analysisReport;
		this.system = system;
	}

	@Override
	public void process(List<ReportData> reportDataList) {
		// Any state other than the OFFSET code, null included, leaves the list untouched.
		if (!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
			return;
		}
		Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
		Dimension companyDimension = system.getMainDimensionByDimType(DimensionType.COMPANY);
		// 查询范围内的组织编码
		Set<Long> orgIds = new AnalysisOrgMemberStrategy(header.getOrg(), true).getMemberIds(orgDimension).stream()
				.map(Long.class::cast).collect(Collectors.toSet());
		// Numbers link the two dimensions: org ids select members of the report's company list,
		// and their numbers are then compared with company dimension member numbers.
		Set<String> orgNumbers = analysisReport.getCompanyMemberList().stream().filter(org -> orgIds.contains(org.getId()))
				.map(DimMember::getNumber).collect(Collectors.toSet());
		// Collectors.toMap throws IllegalStateException if a member id appears twice.
		Map<Long, String> companyNumberMap = companyDimension.getAllDimMemberList().stream()
				.collect(Collectors.toMap(DimMember::getId, DimMember::getNumber));
		// Edits the caller's list in place, so that list must be modifiable. Example: if the
		// queried organisations yield number 1001 and a row's company member id maps to 1001, the
		// row is dropped.
		reportDataList.removeIf(reportData -> orgNumbers.contains(companyNumberMap.get(reportData.getDimValByDimType(DimensionType.COMPANY))));
	}
}

/*
 * Post-query step that edits a list of report data in place.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 查询后对数据的加工处理
 */
public interface IVirtualDimMemberProcessService {
	void process(List<ReportData> reportDataList);
}

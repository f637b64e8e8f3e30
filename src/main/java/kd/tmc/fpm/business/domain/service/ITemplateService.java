package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;

/**
 * 模板服务
 */
public interface ITemplateService {
	/**
	 * 统计模板的单元格数量是否在上限以内
	 */
	FpmOperateResult<Void> checkStaticsTemplateMaxCellSize(AnalyseTemplateParamDTO paramDTO);
}

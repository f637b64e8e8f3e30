/*
 * Loads a template by its id.
 */
package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.template.Template;

/**
 * 模板仓库
 */
public interface ITemplateRepository {
	Template loadTemplate(Long templateId);
}

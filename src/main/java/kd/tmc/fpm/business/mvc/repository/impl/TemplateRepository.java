/*
 * Loads one analysis template by id. A single query reads the template header into a Template, and
 * a second query reads its dimension rows. Each row becomes a TemplateDim that is placed in the
 * metric slot or in the page, row or column list. A missing template raises a business exception
 * with a localized message. Enum columns are converted with valueOf, so a stored value that
 * matches no constant makes the whole load fail.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

/**
 * 从模板及模板维度表加载模板；指标维度单独存放
 */
public class TemplateRepository implements ITemplateRepository {

	@Override
	public Template loadTemplate(Long templateId) {
		DynamicObject templateObj = QueryServiceHelper.queryOne("fpm_template", "name,templatetype,templateuse,amountunit,datastartrow",
				new QFilter[]{new QFilter("id", "=", templateId)});
		// queryOne gives null when no row has this id, so the load stops here instead of failing
		// later on a null read.
		if (templateObj == null) {
			throw new KDBizException(ResManager.loadKDString("分析模板不存在或已被删除。", "TemplateRepository_0", "tmc-fpm-business", new Object[0]));
		}
		Template template = new Template(templateObj.getString("name"), TemplateType.valueOf(templateObj.getString("templatetype")),
				TemplateUseType.valueOf(templateObj.getString("templateuse")), AmountUnit.valueOf(templateObj.getString("amountunit")),
				(int) templateObj.getLong("datastartrow"));
		String props = "dimension,name,dimtype,location,visible,defaultsort,detaildimtype,detaildatatype,totalrow,expand,includesum";
		for (DynamicObject dimObj : QueryServiceHelper.query("fpm_templatedim", props, new QFilter[]{new QFilter("template", "=", templateId)})) {
			// The dimension reference is null-checked before getLong, so an empty reference stays
			// a null id. visible counts as true unless it is stored as false, so a missing value
			// shows the dimension. The other flags count as true only when stored as true. The two
			// detail type columns may be empty and then map to null through toEnum.
			TemplateDim templateDim = new TemplateDim(dimObj.get("dimension") == null ? null : dimObj.getLong("dimension"),
					DimensionType.valueOf(dimObj.getString("dimtype")), DimLocation.valueOf(dimObj.getString("location")),
					!Boolean.FALSE.equals(dimObj.get("visible")), dimObj.getBoolean("defaultsort"),
					toEnum(DetailDimType.class, dimObj.getString("detaildimtype")), toEnum(DetailDataType.class, dimObj.getString("detaildatatype")));
			templateDim.setDimensionName(dimObj.getString("name"));
			templateDim.setTotalRow(dimObj.getBoolean("totalrow"));
			templateDim.setExpand(dimObj.getBoolean("expand"));
			templateDim.setIncludeSum(dimObj.getBoolean("includesum"));
			// The metric dimension is kept apart whatever its location. Only one is kept, so a
			// later metric row replaces an earlier one. Within each list, dimensions keep the
			// order in which the query returned them.
			if (templateDim.getDimType() == DimensionType.METRIC) {
				template.setMetricTplDim(templateDim);
			} else if (templateDim.getLocation() == DimLocation.PAGE) {
				template.getPageDimList().add(templateDim);
			} else if (templateDim.getLocation() == DimLocation.ROW) {
				template.getRowDimList().add(templateDim);
			} else {
				// Any location other than page or row lands in the column list. A null location
				// never gets here, because valueOf already rejected it.
				template.getColDimList().add(templateDim);
			}
		}
		return template;
	}

	/**
	 * Unlike Enum.valueOf, a null name returns null instead of throwing. An unknown name still
	 * throws IllegalArgumentException.
	 */
	private static <E extends Enum<E>> E toEnum(Class<E> enumClass, String name) {
		return name == null ? null : Enum.valueOf(enumClass, name);
	}
}

/*
 * Adjusts template layouts; here it adds a subject-flow detail column to detail templates.
 */
package kd.tmc.fpm.business.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.Template;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 模板信息处理
 */
public class TemplateInfoHelper {
	/**
	 * 明细模板的列中有科目而没有科目流向时，在科目列后加科目流向列
	 */
	public static void addSubjectFlowColIfDetailTemplateNeed(Template template, FundPlanSystem system) {
		// Only detail templates get the extra column.
		if (!template.getTemplateType().isDetail()) {
			return;
		}
		List<TemplateDim> colDimList = template.getColDimList();
		int subjectIdx = -1;
		for (int i = 0; i < colDimList.size(); i++) {
			TemplateDim colDim = colDimList.get(i);
			if (colDim.getDetailDimType() == DetailDimType.SUBJECT_FLOW) {
				// An existing flow column ends the method, so calling it again adds no duplicate.
				return;
			}
			// Remembers only the first non-detail subjects column, but keeps scanning for an
			// existing flow column.
			if (subjectIdx < 0 && colDim.getDimType() == DimensionType.SUBJECTS && !colDim.isDetailDim()) {
				subjectIdx = i;
			}
		}
		if (subjectIdx < 0) {
			// Without a subjects column there is nothing to pair the flow column with.
			return;
		}
		// The new column is tied to the system's main subjects dimension and holds text values.
		TemplateDim flowDim = new TemplateDim(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId(), DimensionType.DETAIL,
				DimLocation.COL, true, false, DetailDimType.SUBJECT_FLOW, DetailDataType.TEXT);
		flowDim.setDimensionName(ResManager.loadKDString("科目流向", "TemplateInfoHelper_0", "tmc-fpm-business", new Object[0]));
		// Inserts right after the subjects column, e.g. org, subject, amount becomes org, subject,
		// subject flow, amount.
		colDimList.add(subjectIdx + 1, flowDim);
	}
}

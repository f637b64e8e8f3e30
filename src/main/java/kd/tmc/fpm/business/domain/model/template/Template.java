/*
 * Analysis template that records which dimensions sit on the page, in rows and in columns, plus a
 * separate metric dimension, the template kind and use, the amount unit and the data start row.
 * getAllTemplateDim flattens the three positions into page, row, column order. serializeClone
 * produces an independent deep copy through Java serialization.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * 分析模板：页面、行、列维度及指标维度
 */
public class Template implements Serializable {
	private String name;
	private TemplateType templateType;
	private TemplateUseType templateUse;
	private AmountUnit amountUnit;
	// 数据起始行（不含明细期间表头行）
	private int dataStartRow;
	/**
	 * All three lists are returned directly, so callers fill or edit them in place.
	 */
	private List<TemplateDim> pageDimList = new ArrayList<>();
	private List<TemplateDim> rowDimList = new ArrayList<>();
	private List<TemplateDim> colDimList = new ArrayList<>();
	private TemplateDim metricTplDim;

	public Template(String name, TemplateType templateType, TemplateUseType templateUse, AmountUnit amountUnit, int dataStartRow) {
		this.name = name;
		this.templateType = templateType;
		this.templateUse = templateUse;
		this.amountUnit = amountUnit;
		this.dataStartRow = dataStartRow;
	}

	public String getName() {
		return name;
	}

	public TemplateType getTemplateType() {
		return templateType;
	}

	public TemplateUseType getTemplateUse() {
		return templateUse;
	}

	public AmountUnit getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(AmountUnit amountUnit) {
		this.amountUnit = amountUnit;
	}

	// 含明细期间时多一行期间明细表头
	public int getDataStartRow(boolean isDetailPeriod) {
		// Example: a dataStartRow of 3 gives 4 when detail periods add their header row.
		return isDetailPeriod ? dataStartRow + 1 : dataStartRow;
	}

	public List<TemplateDim> getPageDimList() {
		return pageDimList;
	}

	public List<TemplateDim> getRowDimList() {
		return rowDimList;
	}

	public List<TemplateDim> getColDimList() {
		return colDimList;
	}

	public List<TemplateDim> getAllTemplateDim() {
		// Builds a new list on each call, so adding to it leaves the template unchanged, but the
		// TemplateDim objects are shared; the metric dimension is not included.
		List<TemplateDim> all = new ArrayList<>(pageDimList);
		all.addAll(rowDimList);
		all.addAll(colDimList);
		return all;
	}

	public TemplateDim getMetricTplDim() {
		return metricTplDim;
	}

	public void setMetricTplDim(TemplateDim metricTplDim) {
		this.metricTplDim = metricTplDim;
	}

	public Template serializeClone() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Every reachable field must be Serializable, TemplateDim included; a failure surfaces
			// as IllegalStateException.
			new ObjectOutputStream(out).writeObject(this);
			return (Template) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

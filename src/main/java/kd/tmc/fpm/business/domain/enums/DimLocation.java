/*
 * Names where a template places a dimension: page, row or column.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板维度位置：页面、行、列
 */
public enum DimLocation {
	PAGE, ROW, COL
}

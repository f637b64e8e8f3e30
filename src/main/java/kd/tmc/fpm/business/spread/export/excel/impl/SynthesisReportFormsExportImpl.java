/*
 * Exports a synthesis report to an Excel workbook. export loads the plan system named in the
 * header, builds the report, has writeSheet fill one sheet, and saves the bytes as a temporary
 * file whose URL it returns. The result is a Tuple holding a success flag and either that URL or
 * an error message, so a missing system or an IO failure returns false instead of throwing. The
 * sheet has a title row, then one row per report data record: the visible row and column dimension
 * values first, then six amounts in a fixed order.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.impl.SynthesisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.mvc.repository.impl.FundPlanSystemRepository;

/**
 * 综合统计表导出Excel：每条数据一行，行列维度的成员名称及各金额
 */
public class SynthesisReportFormsExportImpl {
	private static final Log logger = LogFactory.getLog(SynthesisReportFormsExportImpl.class);
	/**
	 * This order must match the six amount titles added in writeSheet. A getter added without a
	 * matching title would push the values out of line with their headers.
	 */
	private static final List<Function<ReportData, BigDecimal>> AMOUNT_GETTERS = Arrays.asList(ReportData::getPlanAmt, ReportData::getLockAmt,
			ReportData::getActAmt, ReportData::getReportPlanAmt, ReportData::getOriginalPlanAmt, ReportData::getPlanReferenceAmt);
	private final AnalysisHeader header;
	private final FundPlanSystemRepository systemRepository = new FundPlanSystemRepository();

	public SynthesisReportFormsExportImpl(AnalysisHeader header) {
		this.header = header;
	}

	public Tuple<Boolean, String> export() {
		FundPlanSystem system = systemRepository.loadSystem(header.getBodySystemId());
		// The system is checked before the build, so a missing system is reported as a failed
		// Tuple with a localized message.
		if (system == null) {
			return new Tuple<>(false, ResManager.loadKDString("资金计划体系不存在。", "SynthesisReportFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
		}
		// The build runs outside the try block, so its exceptions reach the caller and are not
		// turned into a failed Tuple.
		AnalysisReport analysisReport = new SynthesisReportDataBuildServiceImpl(header, system).build();
		// try-with-resources closes both the workbook and the stream. The sheet name comes from
		// the report name, and the saved file name is that name plus .xlsx.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			writeSheet(workbook.createSheet(analysisReport.getName()), analysisReport, system);
			workbook.write(out);
			// The whole workbook is held in memory as a byte array before it is handed to the
			// temporary file store.
			return new Tuple<>(true, TempFileCache.saveAsUrl(analysisReport.getName() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));
		} catch (IOException e) {
			logger.error("综合统计表导出失败", e);
			return new Tuple<>(false, e.getMessage());
		}
	}

	private void writeSheet(Sheet sheet, AnalysisReport analysisReport, FundPlanSystem system) {
		// Hidden dimensions, page dimensions and the metric dimension are left out. The remaining
		// row and column dimensions keep getAllTemplateDim order, and each becomes one leading
		// column.
		List<TemplateDim> columnDimList = analysisReport.getTemplate().getAllTemplateDim().stream()
				.filter(dim -> dim.isVisible() && dim.getLocation() != DimLocation.PAGE && dim.getDimType() != DimensionType.METRIC)
				.collect(Collectors.toList());
		// Maps member id to name across every dimension of the system, so a value found here
		// prints as a name. If two dimensions share an id, the member read last wins.
		Map<Object, String> memberNameMap = new HashMap<>();
		for (Dimension dimension : system.getDimList()) {
			dimension.getAllDimMemberList().forEach(member -> memberNameMap.put(member.getId(), member.getName()));
		}
		// Dimension titles come first, followed by the six amount titles in AMOUNT_GETTERS order.
		List<String> titles = columnDimList.stream().map(TemplateDim::getDimensionName).collect(Collectors.toList());
		titles.addAll(Arrays.asList(ResManager.loadKDString("计划金额", "SynthesisReportFormsExportImpl_1", "tmc-fpm-business", new Object[0]),
				ResManager.loadKDString("锁定金额", "SynthesisReportFormsExportImpl_2", "tmc-fpm-business", new Object[0]),
				ResManager.loadKDString("实际金额", "SynthesisReportFormsExportImpl_3", "tmc-fpm-business", new Object[0]),
				ResManager.loadKDString("编报金额", "SynthesisReportFormsExportImpl_4", "tmc-fpm-business", new Object[0]),
				ResManager.loadKDString("原始计划金额", "SynthesisReportFormsExportImpl_5", "tmc-fpm-business", new Object[0]),
				ResManager.loadKDString("计划参考金额", "SynthesisReportFormsExportImpl_6", "tmc-fpm-business", new Object[0])));
		Row titleRow = sheet.createRow(0);
		for (int i = 0; i < titles.size(); i++) {
			titleRow.createCell(i).setCellValue(titles.get(i));
		}
		List<ReportData> reportDataList = analysisReport.getReportDataList();
		for (int r = 0; r < reportDataList.size(); r++) {
			ReportData reportData = reportDataList.get(r);
			// Data rows start below the title row. For example, five records fill rows 1 to 5, so
			// getLastRowNum is 5.
			Row row = sheet.createRow(r + 1);
			int col = 0;
			for (TemplateDim dim : columnDimList) {
				// 维度值显示成员名称，明细维度显示其值
				Object value = dim.isDetailDim() ? reportData.getDimValByDimType(dim.getDimType(), dim.getDetailDimType())
						: reportData.getDimValByDimensionId(dim.getDimensionId());
				// A value not in the member map, such as detail text, is written with toString. A
				// null value becomes empty text.
				row.createCell(col++).setCellValue(value == null ? "" : memberNameMap.getOrDefault(value, value.toString()));
			}
			for (Function<ReportData, BigDecimal> getter : AMOUNT_GETTERS) {
				// Amounts are written as doubles, so BigDecimal precision beyond a double is not
				// kept. Each getter must return a non-null amount.
				row.createCell(col++).setCellValue(getter.apply(reportData).doubleValue());
			}
		}
	}
}

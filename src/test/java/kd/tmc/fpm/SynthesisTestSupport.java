/*
 * Helpers for synthesis report tests. read parses a JSON file from the stubs folder, useData
 * writes a data set to a temporary file and sets the kd.data and kd.user properties, header
 * deserializes query conditions, build runs the report build for the header's plan system, and
 * amounts flattens a result for comparison. useData sets process-wide system properties, so each
 * call replaces the data set named by the previous one.
 */
package kd.tmc.fpm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.impl.SynthesisReportDataBuildServiceImpl;
import kd.tmc.fpm.business.mvc.repository.impl.FundPlanSystemRepository;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 测试数据：stubs下的样例数据及查询条件，可按需修改
 */
public class SynthesisTestSupport {
	public static JSONObject read(String file) throws IOException {
		return JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs", file)), StandardCharsets.UTF_8));
	}

	public static void useData(JSONObject data) throws IOException {
		// Each call writes a new temporary file, so earlier data files are left untouched.
		Path file = Files.createTempFile("fpm-data", ".json");
		Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("kd.data", file.toString());
		System.setProperty("kd.user", "1");
	}

	/**
	 * The header goes through JSON text so that it is filled field by field, including fields that
	 * have no setter.
	 */
	public static AnalysisHeader header(JSONObject header) {
		return FpmSerializeUtil.deserialize(header.toJSONString(), AnalysisHeader.class);
	}

	public static AnalysisReport build(AnalysisHeader header) {
		return new SynthesisReportDataBuildServiceImpl(header, new FundPlanSystemRepository().loadSystem(header.getBodySystemId())).build();
	}

	// 组织/科目/期间 -> 计划金额
	public static Map<String, String> amounts(AnalysisReport report) {
		// TreeMap keeps the keys sorted, so comparisons and failure printouts come out in a stable
		// order.
		Map<String, String> amounts = new TreeMap<>();
		for (ReportData data : report.getReportDataList()) {
			String key = data.getDimValByDimType(DimensionType.ORG) + "/" + data.getDimValByDimType(DimensionType.SUBJECTS) + "/"
					+ data.getDimValByDimType(DimensionType.PERIOD);
			// Amounts lose trailing zeros, so 310.00 shows as 310. Two records with the same key
			// are joined with +, for example 30+5, so a duplicate key shows up in assertions.
			amounts.merge(key, data.getPlanAmt().stripTrailingZeros().toPlainString(), (a, b) -> a + "+" + b);
		}
		return amounts;
	}
}

/*
 * Tests the synthesis report build against sample data and query conditions read from JSON files.
 * Most tests change a few header keys or data rows and compare the flattened org/subject/period
 * amounts. Every build is preceded by a useData call, so the data set in force is the one written
 * last; tests that change data read sample-data.json afresh and edit it before writing. Cases
 * cover report type merging, parent and child orgs, unit conversion, many orgs, detail templates,
 * cell limits, default orgs, internal offset and cube storage.
 */
package kd.tmc.fpm.business.domain.service.impl;

import static kd.tmc.fpm.SynthesisTestSupport.amounts;
import static kd.tmc.fpm.SynthesisTestSupport.build;
import static kd.tmc.fpm.SynthesisTestSupport.header;
import static kd.tmc.fpm.SynthesisTestSupport.read;
import static kd.tmc.fpm.SynthesisTestSupport.useData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.exception.SynthesisDataExceedLimitException;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.FundPlanSystemRepository;

public class SynthesisReportDataBuildServiceImplTest {

    /**
     * Writes the unmodified sample data, then overrides header keys given as alternating name and
     * value arguments, so the argument count must be even.
     */
    private static JSONObject sampleHeader(Object... keyValues) throws Exception {
        useData(read("sample-data.json"));
        JSONObject header = read("sample-header.json");
        for (int i = 0; i < keyValues.length; i += 2) {
            header.put((String) keyValues[i], keyValues[i + 1]);
        }
        return header;
    }

    /**
     * Pairs arguments the same way to build the expected map; a repeated key keeps its last value.
     */
    private static Map<String, String> expected(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void buildsFixedReport() throws Exception {
        // The unchanged sample header expects exactly these five org/subject/period keys.
        AnalysisReport report = build(header(sampleHeader()));
        assertEquals(expected("101/301/201", "310", "101/301/202", "100", "104/301/201", "30", "104/302/201", "5", "102/301/211", "40"), amounts(report));
        assertEquals(11L, report.getStatisticsDim());
    }

    @Test
    public void mergesSelectedReportTypesIntoMixedType() throws Exception {
        AnalysisHeader header = header(sampleHeader());
        FundPlanSystem system = new FundPlanSystemRepository().loadSystem(1L);
        AnalysisReport report = new SynthesisReportDataBuildServiceImpl(header, system).build();
        ReportPeriodType mixType = system.getReportTypeList().get(0);
        assertEquals(1, system.getReportTypeList().size());
        assertEquals("月报_周报", mixType.getName());
        assertEquals("YB_ZB", mixType.getNumber());
        assertEquals(mixType.getReportPeriodId(), header.getReportTypeId());
        assertEquals(Arrays.asList(201L, 211L, 202L), report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
        TemplateDim periodDim = report.getTemplate().getColDimList().get(0);
        assertFalse(periodDim.isIncludeSum());
    }

    /**
     * With orgs 101 and 102 chosen, 101/301/202 drops from the default 100 to 70, and rows for 102
     * appear.
     */
    @Test
    public void replacesApprovedChildrenWithEffectiveParent() throws Exception {
        // C2 is replaced by P, C1 was picked by the user and stays
        assertEquals(expected("101/301/201", "310", "101/301/202", "70", "102/301/201", "120", "102/301/202", "70",
                "102/302/202", "30", "102/301/211", "40"), amounts(build(header(sampleHeader("org", Arrays.asList(101, 102))))));
        // org on the page: picked children are replaced too
        JSONObject data = read("sample-data.json");
        // Index 1 of the sample fpm_templatedim array is the row moved to the page; reordering
        // that array changes which dimension this edits.
        data.getJSONArray("fpm_templatedim").getJSONObject(1).put("location", "PAGE");
        useData(data);
        JSONObject header = read("sample-header.json");
        header.put("org", Arrays.asList(101, 102));
        assertEquals("310", amounts(build(header(header))).get("101/301/201"));
    }

    /**
     * With orgs 101 to 103 in THOUSAND, each amount is its yuan figure divided by 1000; for
     * example, 310 becomes 0.31 once trailing zeros are stripped.
     */
    @Test
    public void rollsNewerChildrenUpToParentOnceConverted() throws Exception {
        AnalysisReport report = build(header(sampleHeader("org", Arrays.asList(101, 102, 103), "amountUnit", "THOUSAND")));
        assertEquals(expected("101/301/201", "0.31", "101/301/202", "0.12", "102/301/201", "0.12", "102/301/202", "0.07",
                "102/302/202", "0.03", "103/301/201", "0.18", "103/301/202", "0.05", "102/301/211", "0.04"), amounts(report));
    }

    @Test
    public void queriesEveryOrgBatch() throws Exception {
        JSONObject data = read("sample-data.json");
        List<Integer> orgIds = IntStream.rangeClosed(1001, 1035).boxed().collect(Collectors.toList());
        for (Integer orgId : orgIds) {
            data.getJSONArray("fpm_member").add(JSONObject.of("id", orgId, "dimension", 11, "number", "O" + orgId, "longnumber", "O" + orgId));
            data.getJSONArray("fpm_report").add(JSONObject.of("bodysys", 1, "reportorg", orgId, "billstatus", "C",
                    "reportperiod", JSONObject.of("id", 201, "reporttype", 21)));
            data.getJSONArray("fpm_reportdata").add(JSONObject.of("bodysys", 1, "reporttype", 21, "reportperiod", 201, "detail", false,
                    "amountunit", "YUAN", "org", orgId, "period", 201, "subjects", 301, "currency", 401, "planamt", 1));
        }
        useData(data);
        JSONObject header = read("sample-header.json");
        header.put("org", orgIds);
        assertEquals(35, amounts(build(header(header))).size());
        header.put("containDetailReportType", true);
        assertEquals(35, amounts(build(header(header))).size());
    }

    /**
     * Renders each record as row:plan amount:remark, joined by commas, for example 1:0.06:货款; a
     * missing remark prints as null.
     */
    private static String detailRows(AnalysisReport report) {
        return report.getReportDataList().stream().map(data -> data.getRow() + ":" + data.getPlanAmt().stripTrailingZeros().toPlainString()
                + ":" + data.getDimValByDimType(DimensionType.DETAIL, DetailDimType.REMARK)).collect(Collectors.joining(","));
    }

    @Test
    public void buildsDetailReport() throws Exception {
        // Template 1002 in THOUSAND expects two detail rows, SUBJECT_FLOW as the detail type of
        // column 1, and the metric as column 5.
        AnalysisReport report = build(header(sampleHeader("analysisTemplateId", 1002, "amountUnit", "THOUSAND")));
        assertEquals("1:0.06:货款,2:1.5:设备款", detailRows(report));
        List<TemplateDim> colDimList = report.getTemplate().getColDimList();
        assertEquals(DetailDimType.SUBJECT_FLOW, colDimList.get(1).getDetailDimType());
        assertEquals(DimensionType.METRIC, colDimList.get(5).getDimType());
        // sorted by remark: a record without one goes last
        JSONObject data = read("sample-data.json");
        // Indexes 6 and 9 are positions in the sample fpm_templatedim array. remove with a value
        // drops remark only where it equals 货款.
        data.getJSONArray("fpm_templatedim").getJSONObject(6).remove("defaultsort");
        data.getJSONArray("fpm_templatedim").getJSONObject(9).put("defaultsort", true);
        data.getJSONArray("fpm_reportdata").forEach(row -> ((JSONObject) row).remove("remark", "货款"));
        useData(data);
        JSONObject header = read("sample-header.json");
        header.putAll(JSONObject.of("analysisTemplateId", 1002, "amountUnit", "THOUSAND"));
        assertEquals("1:1.5:设备款,2:0.06:null", detailRows(build(header(header))));
    }

    @Test
    public void detailRowsDropParentPeriodsAndConvertDetailAmounts() throws Exception {
        // Including detail report types leaves a single row, 2:0.03:周计划.
        AnalysisReport report = build(header(sampleHeader("analysisTemplateId", 1002, "amountUnit", "THOUSAND", "containDetailReportType", true)));
        assertEquals("2:0.03:周计划", detailRows(report));
        // plan amount column hidden: no metric swap, so no expand dimension, and the detail amount is converted
        JSONObject data = read("sample-data.json");
        // Index 10 of fpm_templatedim is the row hidden here. The build then gives three rows
        // numbered from 2, and the second record's PLAN_AMOUNT detail value reads 1.000000 with
        // six decimals.
        data.getJSONArray("fpm_templatedim").getJSONObject(10).put("visible", false);
        useData(data);
        JSONObject header = read("sample-header.json");
        header.putAll(JSONObject.of("analysisTemplateId", 1002, "amountUnit", "THOUSAND"));
        report = build(header(header));
        assertEquals("2:0.06:货款,3:1.5:设备款", detailRows(report));
        assertEquals("1.000000", report.getReportDataList().get(1).getDimValByDimType(DimensionType.DETAIL, DetailDimType.PLAN_AMOUNT));
    }

    @Test
    public void refusesQueryOverCellLimitButExports() throws Exception {
        List<Integer> metrics = IntStream.rangeClosed(1, 2084).boxed().collect(Collectors.toList());
        SynthesisDataExceedLimitException e = assertThrows(SynthesisDataExceedLimitException.class, () -> build(header(sampleHeader("metricIds", metrics))));
        assertEquals("查询结果数据量过大，已超过100000个单元格的页面展示上限。是否切换到导出方式获取完整数据？", e.getMessage());
        assertEquals(100000L, e.getLimit());
        build(header(sampleHeader("metricIds", metrics, "exportMode", true)));
        build(header(sampleHeader("metricIds", metrics.subList(0, 2083))));
    }

    @Test
    public void cellCountIncludesDetailPeriods() throws Exception {
        List<Integer> metrics = IntStream.rangeClosed(1, 1042).boxed().collect(Collectors.toList());
        build(header(sampleHeader("metricIds", metrics)));
        assertThrows(SynthesisDataExceedLimitException.class, () -> build(header(sampleHeader("metricIds", metrics, "containDetailReportType", true))));
    }

    @Test
    public void defaultsToTopMostPermittedOrgs() throws Exception {
        AnalysisHeader header = header(sampleHeader());
        build(header);
        assertEquals(Arrays.asList(101L, 104L), header.getOrg().stream().sorted().collect(Collectors.toList()));
        header = header(sampleHeader("org", Arrays.asList(104)));
        assertEquals(expected("104/301/201", "30", "104/302/201", "5"), amounts(build(header)));
        assertEquals(Arrays.asList(104L), header.getOrg());
    }

    @Test
    public void offsetsFlowsBetweenOrgsOfScope() throws Exception {
        Map<String, String> withoutOffset = amounts(build(header(sampleHeader("org", Arrays.asList(102, 103)))));
        Map<String, String> withOffset = amounts(build(header(sampleHeader("org", Arrays.asList(102, 103), "internalOffsetState", "1"))));
        assertEquals("30", withoutOffset.remove("102/302/202"));
        assertEquals(withoutOffset, withOffset);
        assertEquals("50", withOffset.get("103/301/202"));
    }

    @Test
    public void readsMultiDimStorageLikeRelation() throws Exception {
        Map<String, String> relation = amounts(build(header(sampleHeader())));
        JSONObject data = read("sample-data.json");
        data.getJSONArray("fpm_bodysysmanage").getJSONObject(0).put("multidim", true);
        data.put("fpm_cube", data.getJSONArray("fpm_reportdata").stream().filter(row -> !((JSONObject) row).getBooleanValue("detail"))
                .collect(Collectors.toCollection(JSONArray::new)));
        data.getJSONArray("fpm_reportdata").removeIf(row -> !((JSONObject) row).getBooleanValue("detail"));
        useData(data);
        JSONObject header = read("sample-header.json");
        assertEquals(relation, amounts(build(header(header))));
        header.putAll(JSONObject.of("analysisTemplateId", 1002, "amountUnit", "THOUSAND"));
        assertEquals("1:0.06:货款,2:1.5:设备款", detailRows(build(header(header))));
    }
}

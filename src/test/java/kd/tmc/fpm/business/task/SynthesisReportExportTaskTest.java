/*
 * Runs the export task end to end through TaskRunner.main with the sample data file and a header
 * file, capturing standard output. It checks the progress lines, the customdata result and the
 * workbook behind the returned URL. A second test expects failure messages for an empty header
 * file and for a missing template, with output still ending at progress 100%.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.executor.TaskRunner;

public class SynthesisReportExportTaskTest {

	/**
	 * Sets user 1 and swaps System.out for a UTF-8 buffer. The finally block restores System.out,
	 * so a failing task does not leave output redirected.
	 */
	private String runTask(String headerFile) throws Exception {
		System.setProperty("kd.user", "1");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			TaskRunner.main(new String[]{"stubs/sample-data.json", headerFile});
		} finally {
			System.setOut(out);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void exportsSampleReportToWorkbook() throws Exception {
		String output = runTask("stubs/sample-header.json");
		assertTrue(output.startsWith("progress 0% 任务执行中，请耐心等待。"));
		assertTrue(output.trim().endsWith("progress 100% 执行完成"));
		// The exportUrl group is a file URI, which is opened directly as a workbook.
		Matcher matcher = Pattern.compile("customdata \\{success=true, exportUrl=(\\S+)}").matcher(output);
		assertTrue(matcher.find(), output);
		try (Workbook workbook = WorkbookFactory.create(new File(URI.create(matcher.group(1))))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("组织", sheet.getRow(0).getCell(0).getStringCellValue());
			// Last row index 5 means a title row plus five data rows, matching the five keys of
			// the default build. The value 310 in column 3 of row 1 puts the first amount after
			// three dimension columns.
			assertEquals(5, sheet.getLastRowNum());
			assertEquals("集团", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(310, sheet.getRow(1).getCell(3).getNumericCellValue());
		}
	}

	@Test
	public void reportsMissingHeaderAndTemplate() throws Exception {
		Path empty = Files.createTempFile("header", ".json");
		String output = runTask(empty.toString());
		assertTrue(output.contains("customdata {success=false, errorMessage=查询条件已失效，请重新发起导出。}"), output);
		assertTrue(output.trim().endsWith("progress 100% 执行完成"));

		Path noTemplate = Files.createTempFile("header", ".json");
		// Replaces every 1001 in the header text with 1009, a template id with no row, so the
		// template load fails with the not-found message.
		Files.write(noTemplate, new String(Files.readAllBytes(new File("stubs/sample-header.json").toPath()), StandardCharsets.UTF_8)
				.replace("1001", "1009").getBytes(StandardCharsets.UTF_8));
		output = runTask(noTemplate.toString());
		assertTrue(output.contains("customdata {success=false, errorMessage=分析模板不存在或已被删除。}"), output);
		assertTrue(output.trim().endsWith("progress 100% 执行完成"));
	}
}

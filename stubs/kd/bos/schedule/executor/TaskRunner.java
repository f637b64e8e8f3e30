/* Plays the host scheduler: loads the data file, runs the synthesis export task on a header file. */
package kd.bos.schedule.executor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.tmc.fpm.business.task.SynthesisReportExportTask;

public class TaskRunner {
	// args: data file, header file
	public static void main(String[] args) throws Exception {
		System.setProperty("kd.data", args[0]);
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
		Map<String, Object> params = new HashMap<>();
		params.put("traceId", Long.toString(System.currentTimeMillis()));
		params.put("synthesisHeader", new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		new SynthesisReportExportTask().execute(RequestContext.get(), params);
	}
}

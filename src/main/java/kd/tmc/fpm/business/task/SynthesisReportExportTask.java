/*
 * Runs the comprehensive statistics export as a scheduled background job and reports the outcome
 * to the caller as custom data. execute reads a serialized query header from the task parameters
 * and passes the deserialized header to doExecute. doExecute sends a 0% progress message, runs the
 * export in export mode, and fills a result map. Its finally block always sends that map and then
 * 100% progress, whether the header was missing, the export failed or an exception was thrown.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.spread.export.excel.impl.SynthesisReportFormsExportImpl;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 综合统计表单异步导出task
 */
public class SynthesisReportExportTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(SynthesisReportExportTask.class);
	public static final String RESULT_KEY_EXPORT_URL = "exportUrl";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// A null parameter map ends the task with no progress or result feedback, unlike a null
		// header, which still reports a failure.
		if (map == null) {
			return;
		}
		Object traceId = map.get("traceId");
		logger.info("触发任务的traceId:{}", traceId);
		String headerStr = (String) map.get("synthesisHeader");
		AnalysisHeader analysisHeader = FpmSerializeUtil.deserialize(headerStr, AnalysisHeader.class);
		doExecute(analysisHeader);
	}

	private void doExecute(AnalysisHeader analysisHeader) {
		Map<String, Object> returnDataMap = new HashMap<>(16);
		// Success starts as true, and every failure path overwrites it with false; exportUrl is
		// put only when the export succeeds.
		returnDataMap.put("success", true);
		try {
			this.updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。", "SynthesisReportExportTask_0", "tmc-fpm-business", new Object[0]), null);
			if (analysisHeader == null) {
				returnDataMap.put("success", false);
				returnDataMap.put("errorMessage", ResManager.loadKDString("查询条件已失效，请重新发起导出。", "SynthesisReportExportTask_1", "tmc-fpm-business", new Object[0]));
				return;
			}
			analysisHeader.setExportMode(true);
			SynthesisReportFormsExportImpl exportImpl = new SynthesisReportFormsExportImpl(analysisHeader);
			Tuple<Boolean, String> exportResult = exportImpl.export();
			// Boolean.TRUE.equals treats a null first item as failure. The second item is the URL
			// on success and the error text otherwise.
			if (Boolean.TRUE.equals(exportResult.item1)) {
				returnDataMap.put(RESULT_KEY_EXPORT_URL, exportResult.item2);
			} else {
				returnDataMap.put("success", false);
				returnDataMap.put("errorMessage", EmptyUtil.isNoEmpty(exportResult.item2) ? exportResult.item2 :
						ResManager.loadKDString("导出失败，请稍后再试。", "SynthesisReportExportTask_2", "tmc-fpm-business", new Object[0]));
			}
		} catch (Exception e) {
			logger.error("综合统计查询异步导出失败 ", e);
			returnDataMap.put("success", false);
			String errMsg = EmptyUtil.isEmpty(e.getMessage()) ?
					ResManager.loadKDString("导出失败，请稍后再试或联系管理员。", "SynthesisReportExportTask_3", "tmc-fpm-business", new Object[0]) :
					e.getMessage();
			returnDataMap.put("errorMessage", errMsg);
		} finally {
			// Because this runs in finally, the early return for a missing header still delivers
			// its failure map.
			this.feedbackCustomdata(returnDataMap);
			this.updatePercent(100, ResManager.loadKDString("执行完成", "SynthesisReportExportTask_4", "tmc-fpm-business", new Object[0]), null);
		}
	}

	public void updatePercent(int process, String message, Map<String, Object> customData) {
		// A null or empty message sends only the percentage, with no text or custom data.
		if (EmptyUtil.isNotEmpty(message)) {
			this.feedbackProgress(process, message, customData);
		} else {
			this.feedbackProgress(process);
		}
	}

}

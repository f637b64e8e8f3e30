/* Stand-in for the host platform's scheduled task base: feedback goes to the scheduler's console. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Every feedback method only prints one line to standard output; nothing is kept or returned.
 */
public abstract class AbstractTask {
	public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

	public void feedbackProgress(int progress) {
		System.out.println("progress " + progress + "%");
	}

	public void feedbackProgress(int progress, String message, Map<String, Object> customData) {
		System.out.println("progress " + progress + "% " + message + (customData == null ? "" : " " + customData));
	}

	public void feedbackCustomdata(Map<String, Object> customData) {
		System.out.println("customdata " + customData);
	}
}

/* Stand-in for the host platform's request context: only the current user, taken from the kd.user property. */
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return Long.getLong("kd.user", 0L);
	}
}

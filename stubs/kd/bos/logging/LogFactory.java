/* Stand-in for the host platform's log factory: writes to standard error. */
package kd.bos.logging;

/**
 * Each "{}" in an info message takes the next argument in turn.
 */
public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return new Log() {
			@Override
			public void info(String message, Object... args) {
				for (Object arg : args) {
					message = message.replaceFirst("\\{}", String.valueOf(arg));
				}
				System.err.println("INFO " + clazz.getSimpleName() + " " + message);
			}

			@Override
			public void warn(String message) {
				System.err.println("WARN " + clazz.getSimpleName() + " " + message);
			}

			@Override
			public void error(String message, Throwable e) {
				System.err.println("ERROR " + clazz.getSimpleName() + " " + message + e);
			}
		};
	}
}

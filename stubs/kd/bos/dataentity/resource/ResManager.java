/* Stand-in for the host platform's multi-language text store: every text is its own default. */
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}

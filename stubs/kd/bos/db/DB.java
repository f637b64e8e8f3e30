/* Stand-in for the host platform's database access: only global id generation. */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
	private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() << 20);

	public static long genGlobalLongId() {
		return ID.incrementAndGet();
	}
}

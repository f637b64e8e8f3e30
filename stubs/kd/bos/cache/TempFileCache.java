/* Stand-in for the host platform's temporary file store: files go under kd.tempfile.dir (or the system temp dir). */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class TempFileCache {
	public static String saveAsUrl(String fileName, InputStream in) throws IOException {
		Path dir = Paths.get(System.getProperty("kd.tempfile.dir", System.getProperty("java.io.tmpdir")), UUID.randomUUID().toString());
		Path file = Files.createDirectories(dir).resolve(fileName);
		Files.copy(in, file);
		return file.toUri().toString();
	}
}

/*
 * Stand-in for the host platform's database queries: rows are held in memory, read from the JSON
 * file ({"entity": [ {row}, ... ]}) that the kd.data system property names. Whole rows are returned.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Parses the file once per kd.data path and keeps it across calls; integers load as Long, and an
 * entity absent from the file gives no rows.
 */
public class QueryServiceHelper {
	private static String loadedPath;
	private static Map<String, Object> data;

	@SuppressWarnings("unchecked")
	private static synchronized List<Map<String, Object>> rows(String entity) {
		String path = System.getProperty("kd.data");
		if (!path.equals(loadedPath)) {
			try {
				data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8),
						JSONReader.Feature.UseLongForInts);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			loadedPath = path;
		}
		return (List<Map<String, Object>>) data.getOrDefault(entity, Collections.emptyList());
	}

	/**
	 * The props argument is ignored; a row is kept only when every filter accepts it.
	 */
	public static DynamicObjectCollection query(String entity, String props, QFilter[] filters) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Map<String, Object> values : rows(entity)) {
			DynamicObject row = new DynamicObject(values);
			if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
				result.add(row);
			}
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String props, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, props, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}
}

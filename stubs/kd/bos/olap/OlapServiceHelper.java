/* Stand-in for the host platform's multi-dimensional store: a cube's cells are rows of the data file named by the cube. */
package kd.bos.olap;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapServiceHelper {
	// cells whose member of each dimension is one of those asked for
	public static DynamicObjectCollection queryData(String cubeNumber, Map<String, Collection<?>> members) {
		QFilter filter = null;
		for (Map.Entry<String, Collection<?>> entry : members.entrySet()) {
			filter = filter == null ? new QFilter(entry.getKey(), "in", entry.getValue()) : filter.and(entry.getKey(), "in", entry.getValue());
		}
		return QueryServiceHelper.query(cubeNumber, "*", filter == null ? new QFilter[0] : filter.toArray());
	}
}

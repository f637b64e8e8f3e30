/* Stand-in for the host platform's permission service: answers from the perm_org rows of the data file. */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum) {
		QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum);
		return QueryServiceHelper.query("perm_org", "org", filter.toArray()).stream()
				.map(row -> row.getLong("org")).collect(Collectors.toList());
	}
}

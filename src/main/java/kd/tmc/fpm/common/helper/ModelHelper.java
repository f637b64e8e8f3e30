/*
 * Returns the organization ids on which the current request user holds permission for the given
 * app and entity, using the platform permission service with the user id from the request context.
 */
package kd.tmc.fpm.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 模型相关权限
 */
public class ModelHelper {
	/**
	 * 当前用户在应用的业务对象上有权限的组织ID
	 */
	public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityNum) {
		return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNum);
	}
}

/*
 * Returns the shared implementation registered for a service interface, from a map filled once at
 * class load. An unregistered interface gives null, because cast passes null through.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.impl.TemplateServiceImpl;

/**
 * 业务服务工厂：按接口取实现
 */
public class FpmServiceFactory {
	private static final Map<Class<?>, Object> SERVICE_MAP = new HashMap<>();

	static {
		SERVICE_MAP.put(ITemplateService.class, new TemplateServiceImpl());
	}

	public static <T> T getBizService(Class<T> serviceClass) {
		return serviceClass.cast(SERVICE_MAP.get(serviceClass));
	}
}

/*
 * Resolves a type to one shared instance per platform start and caches it in Core's map. A
 * requested type is first mapped through the bindings to its implementation. That class is built
 * through its @Inject constructor, with each parameter resolved recursively through getInstance,
 * or else through its no-argument constructor.
 */
package net.talveren.asdk.core;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.NormalAuthDao;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.inject.Inject;

/**
 * Gives one instance per type, made through its @Inject (or no-arg) constructor.
 */
public class Injector {
	/**
	 * Maps interfaces to their implementations; an unbound type is built as itself.
	 */
	private static final Map<Class<?>, Class<?>> sBindings = new HashMap<Class<?>, Class<?>>();
	static {
		sBindings.put(IPerformanceManager.class, PerformanceManager.class);
		sBindings.put(OAuthNormalDao.class, NormalAuthDao.class);
		sBindings.put(IAuthorizer.class, AuthorizerCore.class);
	}

	public static synchronized <T> T getInstance(Class<T> type) {
		Map<Class<?>, Object> instances = Core.getInstance().mInstances;
		Object instance = instances.get(type);
		if (instance == null) {
			instance = create(sBindings.containsKey(type) ? sBindings.get(type) : type);
			// The instance is cached under the requested type, not the implementation.
			// getInstance(IPerformanceManager.class) and getInstance(PerformanceManager.class)
			// therefore give two different objects.
			instances.put(type, instance);
		}
		return type.cast(instance);
	}

	private static Object create(Class<?> type) {
		try {
			for (Constructor<?> constructor : type.getDeclaredConstructors()) {
				if (constructor.isAnnotationPresent(Inject.class)) {
					Class<?>[] types = constructor.getParameterTypes();
					Object[] args = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						// These nested calls already hold the class lock, and since Java locks are
						// reentrant they do not block.
						args[i] = getInstance(types[i]);
					}
					constructor.setAccessible(true);
					return constructor.newInstance(args);
				}
			}
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			// Any reflection failure becomes an IllegalStateException naming the class, including
			// a class with neither an @Inject nor a no-argument constructor.
			throw new IllegalStateException("Cannot make " + type.getName(), e);
		}
	}
}

/*
 * Stand-in for the Xposed framework's API, which no registry serves: finds a method through the
 * app's class loader and hooks it.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;

public final class XposedHelpers {
	/**
	 * The last argument is the hook; those before it are the method's parameter types.
	 */
	public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
			Object... parameterTypesAndCallback) {
		final int count = parameterTypesAndCallback.length - 1;
		final Class<?>[] parameterTypes = new Class<?>[count];
		for (int i = 0; i < count; i++) {
			// Only Class objects are taken here; Xposed's also accepts class names as strings.
			parameterTypes[i] = (Class<?>) parameterTypesAndCallback[i];
		}
		final Method method;
		try {
			method = Class.forName(className, false, classLoader).getDeclaredMethod(methodName, parameterTypes);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(className);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(className + "#" + methodName);
		}
		XposedBridge.hookMethod(method, (XC_MethodHook) parameterTypesAndCallback[count]);
	}
}

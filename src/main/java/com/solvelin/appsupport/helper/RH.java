package com.solvelin.appsupport.helper;

import java.lang.reflect.Method;

/**
 * Reflection helper.
 */
public class RH {

	/**
	 * Calls the one-parameter method methodName(paramType) on target, looking in its class and then
	 * its superclasses, public or not. Reflection failures, and exceptions the method throws, come
	 * out wrapped in a RuntimeException.
	 */
	public static Object callMethod(Object target, String methodName, Class<?> paramType, Object arg) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			Method method;
			try {
				method = c.getDeclaredMethod(methodName, paramType);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				method.setAccessible(true);
				return method.invoke(target, arg);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(new NoSuchMethodException(target.getClass().getName() + "." + methodName + "(" + paramType.getName() + ")"));
	}
}

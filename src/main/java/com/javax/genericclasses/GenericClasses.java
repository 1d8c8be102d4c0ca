package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

/**
 * Resolves the actual type arguments of a generic superclass.
 */
public class GenericClasses {
	/**
	 * @return the raw classes bound to genericType's type parameters, as seen from instance's class
	 */
	public static Class<?>[] resolveRawArguments(Class<?> genericType, Object instance) {
		return TypeResolver.resolveRawArguments(genericType, instance.getClass());
	}
}

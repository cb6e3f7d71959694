package com.prirovio.core.utils;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ReflectUtils {

	private ReflectUtils() {
	}

	/**
	 * Follows the fields named by the path from the object, creating each one that is null (a Set
	 * field gets a LinkedHashSet, any other type its no-argument constructor), and returns the last
	 * one's value.
	 */
	public static Object newInstanceField(Object object, String[] path) throws ReflectiveOperationException {
		Object value = object;
		for (String name : path) {
			// Only fields declared by the value's own class are found, not inherited ones. An
			// unknown name throws NoSuchFieldException. An empty path returns the object itself.
			Field field = value.getClass().getDeclaredField(name);
			field.setAccessible(true);
			Object next = field.get(value);
			if (next == null) {
				Class<?> type = field.getType();
				// A Set field gets a LinkedHashSet because an interface cannot be constructed.
				// Other interface types, and classes without a no-argument constructor, throw.
				next = type == Set.class ? new LinkedHashSet<Object>() : type.getDeclaredConstructor().newInstance();
				field.set(value, next);
			}
			value = next;
		}
		return value;
	}
}

package org.opcfoundation.ua.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the OPC UA stack's StackUtils: the stack's shared executor, which runs service
 * calls and result notifications, and its shutdown.
 */
public final class StackUtils {

	public static volatile ExecutorService BLOCKING_EXECUTOR = newExecutor();

	private StackUtils() {
	}

	private static ExecutorService newExecutor() {
		return Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "OPC UA stack");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * The shared executor, started again after a shutdown.
	 */
	public static synchronized ExecutorService getBlockingExecutor() {
		if (BLOCKING_EXECUTOR == null)
			BLOCKING_EXECUTOR = newExecutor();
		return BLOCKING_EXECUTOR;
	}

	public static synchronized void shutdown() {
		if (BLOCKING_EXECUTOR != null)
			BLOCKING_EXECUTOR.shutdownNow();
		BLOCKING_EXECUTOR = null;
	}

	/**
	 * The name of the public constant of holder whose value equals value, or the value as text.
	 */
	public static String constantName(Class<?> holder, Object value) {
		for (Field field : holder.getFields())
			try {
				if (Modifier.isStatic(field.getModifiers()) && value.equals(field.get(null)))
					return field.getName();
			} catch (IllegalAccessException e) {
				// public fields are readable
			}
		return String.valueOf(value);
	}
}

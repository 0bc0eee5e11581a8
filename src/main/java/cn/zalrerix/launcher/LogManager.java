/*
 * Gives each class a java.util.logging Logger named by its fully qualified class name.
 */
package cn.zalrerix.launcher;

import java.util.logging.Logger;

/**
 * 日志工厂：按类名取得java.util.logging的Logger
 * 
 */
public final class LogManager {

	private LogManager() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}
}

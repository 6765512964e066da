/*
 * Close helpers for JDBC connections, statements and result sets. Each one calls closeQuietly,
 * which does nothing for null and swallows any exception thrown by close.
 */
package com.melvotra.common.db.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 关闭JDBC资源的工具类。传入null时什么也不做；关闭失败时忽略异常，以免掩盖已经抛出的异常
 */
public class JdbcUtils {

	private JdbcUtils() {
	}

	public static void closeConnection(Connection conn) {
		closeQuietly(conn);
	}

	public static void closeResultSet(ResultSet rs) {
		closeQuietly(rs);
	}

	public static void closeStatement(Statement stat) {
		closeQuietly(stat);
	}

	private static void closeQuietly(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			// 忽略关闭失败
		}
	}

}

package com.melvotra.common.db.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 关闭JDBC资源的工具类。传入null时什么也不做；关闭失败时忽略异常，以免掩盖已经抛出的异常
 */
public class JdbcUtils {

	private JdbcUtils() {
	}

	public static void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// 忽略关闭失败
		}
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			// 忽略关闭失败
		}
	}

	public static void closeStatement(Statement stat) {
		if (stat == null) {
			return;
		}
		try {
			stat.close();
		} catch (SQLException e) {
			// 忽略关闭失败
		}
	}

}

/*
 * Keeps one connection per DataSource for each thread in a thread-local map, plus a per-thread
 * transaction flag. getConnection reuses an open cached connection or takes a new one from the
 * DataSource, and turns autocommit off whenever the flag is set, so connections first used after
 * begin still join the transaction. begin switches off autocommit on the connections already held
 * and sets the flag; commit and rollback clear it, then finish and restore autocommit on each open
 * connection. Closing connections is left to callers.
 */
package com.melvotra.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据源管理器，将当前的连接管理在本地线程中；提供事物控制，
 */
public class DataSourceManager {

	/**
	 * 存储当前ThreadLocal线程下的数据库链接
	 */
	private static ThreadLocal<Map<DataSource, Connection>> LOCAL_CONNECTION = new ThreadLocal<Map<DataSource, Connection>>();

	/**
	 * 是否开始事物
	 */
	private static ThreadLocal<Boolean> TRANSACTION = new ThreadLocal<Boolean>();

	/**
	 * 获取连接，如果当前ThreadLocal下没有连接，则从连接池里取一条出来并放到ThreadLocal中。<br>
	 * 如果当前{@link #isTransactionFlag()}为true，则将autocommit设置为false,即事物提交状态。
	 * 
	 * @param ds
	 * @return
	 * @throws SQLException
	 */
	public static Connection getConnection(DataSource ds) throws SQLException {
		Map<DataSource, Connection> dsToConnMap = LOCAL_CONNECTION.get();
		Connection conn = null;
		if (dsToConnMap != null) {
			conn = dsToConnMap.get(ds);
			// A closed cached connection is not reused; control falls through, and the later put
			// replaces it with a fresh one.
			if (conn != null && !conn.isClosed()) {
				if (isTransactionFlag()) {
					conn.setAutoCommit(false);
				}
				return conn;
			}
		}
		// 如果当前线程没有连接保存Map，或者保存但获取DataSource的连接失败，则重新获取连接
		conn = ds.getConnection();
		if (isTransactionFlag()) {
			conn.setAutoCommit(false);
		}

		if (dsToConnMap == null) {
			dsToConnMap = new HashMap<DataSource, Connection>();
		}
		dsToConnMap.put(ds, conn);
		// Storing the map is only needed the first time it is created in this thread; afterwards
		// it is the same object.
		LOCAL_CONNECTION.set(dsToConnMap);
		return conn;
	}

	public static Connection getCurrentConnection(DataSource ds) {
		// Unlike getConnection, this never opens a connection and may return a closed one; it
		// returns null when none is cached.
		Map<DataSource, Connection> dsToConnMap = LOCAL_CONNECTION.get();
		if (dsToConnMap != null) {
			Connection conn = dsToConnMap.get(ds);
			if (conn != null) {
				return conn;
			}
		}
		return null;
	}

	/**
	 * 设置当前DataSourceManager管理的所有DataSource的Autocommit为false，以启动事物<br>
	 * 并设置，{@link #isTransactionFlag()} = true;
	 */
	public static void begin() {
		try {
			List<Connection> connections = getAllValidConnection();
			for (Connection conn : connections) {
				conn.setAutoCommit(false);
			}
			onTransactionFlag();
		} catch (SQLException e) {
			throw new RuntimeException("开始事物失败", e);
		}
	}

	/**
	 * 提交当前ThreadLocal下所有未关闭并且不为空的DataSource连接，并且设置{@link #isTransactionFlag()} = false;
	 */
	public static void commit() {
		try {
			// The flag is cleared before committing, so the thread leaves transaction mode even if
			// a commit throws.
			offTransactionFlag();
			List<Connection> connections = getAllValidConnection();
			for (Connection conn : connections) {
				conn.commit();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new RuntimeException("提交事物失败", e);
		}
	}

	/**
	 * 回滚当前ThreadLocal下所有未关闭并且不为空的DataSource连接 ，并且设置{@link #isTransactionFlag()} = false;
	 */
	public static void rollback() {
		try {
			offTransactionFlag();
			List<Connection> connections = getAllValidConnection();
			for (Connection conn : connections) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new RuntimeException("回滚事物失败", e);
		}
	}

	/**
	 * 获取所有不为空并且未关闭的DataSource连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	private static List<Connection> getAllValidConnection() throws SQLException {
		Map<DataSource, Connection> dsToConnMap = LOCAL_CONNECTION.get();
		List<Connection> results = new ArrayList<Connection>();
		if (dsToConnMap == null) {
			return results;
		}
		Collection<Connection> values = dsToConnMap.values();
		for (Connection conn : values) {
			if ((conn != null) && (!conn.isClosed())) {
				results.add(conn);
			}
		}
		return results;
	}

	/**
	 * 开启当前ThreadLocal的事物提交标识
	 */
	private static void onTransactionFlag() {
		TRANSACTION.set(true);
	}

	/**
	 * 关闭当前ThreadLocal的事物提交标识
	 */
	private static void offTransactionFlag() {
		// It uses remove rather than set(false), because isTransactionFlag reads a missing value
		// as false.
		TRANSACTION.remove();
	}

	/**
	 * 判断当前DataSourceManager是否处于事物提交状态中。
	 * 
	 * @return
	 */
	public static boolean isTransactionFlag() {
		Boolean transaction = TRANSACTION.get();
		return transaction == null ? false : transaction.booleanValue();
	}

	
}

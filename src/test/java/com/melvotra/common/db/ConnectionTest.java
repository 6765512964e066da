/*
 * Integration tests against the MariaDB server from LocalDatabase. They check how JdbcTemplate
 * shares, closes and commits the current connection that DataSourceManager holds for a DataSource.
 * Each test starts from a freshly created connection_item table. Teardown turns auto-close back
 * on, rolls back any open transaction and closes the connection, so one test's connection state
 * does not leak into the next. The server's connection_id() tells whether two calls ran on the
 * same session.
 */
package com.melvotra.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

public class ConnectionTest {

	private DataSource dataSource;
	private JdbcTemplate jdbc;

	@Before
	public void createTable() throws SQLException {
		dataSource = LocalDatabase.dataSource();
		jdbc = new JdbcTemplate(dataSource);
		jdbc.update("drop table if exists connection_item");
		jdbc.update("create table connection_item (id int primary key) engine=InnoDB");
	}

	@After
	public void resetThread() {
		// Restored first because a test may have switched auto-close off. The rollback runs only
		// if a transaction is still open, for example after a failed assertion.
		jdbc.setAutoClose(true);
		if (DataSourceManager.isTransactionFlag()) {
			DataSourceManager.rollback();
		}
		jdbc.closeConnection();
	}

	/**
	 * Equal ids from two calls mean the same connection served both.
	 */
	private long connectionId() {
		return jdbc.queryForObject("select connection_id()", Long.class);
	}

	@Test
	public void autoCloseClosesTheConnectionAfterEachCall() throws SQLException {
		long first = connectionId();
		// With auto-close on, the connection is closed after the call, so the next call opens a
		// new session with a different id.
		assertTrue(DataSourceManager.getCurrentConnection(dataSource).isClosed());
		assertNotEquals(first, connectionId());

		// With auto-close off, both calls share one open connection until closeConnection is
		// called explicitly.
		jdbc.setAutoClose(false);
		long shared = connectionId();
		assertEquals(shared, connectionId());
		assertFalse(DataSourceManager.getCurrentConnection(dataSource).isClosed());
		jdbc.closeConnection();
		assertTrue(DataSourceManager.getCurrentConnection(dataSource).isClosed());
	}

	@Test
	public void rollbackUndoesAndCommitKeepsUpdatesOfEveryTemplate() {
		// A second template on the same DataSource. The test expects begin to put both templates
		// in one transaction, so rollback undoes both inserts and commit keeps both.
		JdbcTemplate other = new JdbcTemplate(dataSource);
		DataSourceManager.begin();
		jdbc.update("insert into connection_item values (1)");
		other.update("insert into connection_item values (2)");
		DataSourceManager.rollback();
		jdbc.closeConnection();
		assertEquals(0, jdbc.count("select id from connection_item"));

		DataSourceManager.begin();
		jdbc.update("insert into connection_item values (1)");
		other.update("insert into connection_item values (2)");
		DataSourceManager.commit();
		// This insert comes after the commit, so it runs outside the transaction. The expected
		// count of 3 is ids 1, 2 and 3.
		jdbc.update("insert into connection_item values (3)");
		jdbc.closeConnection();
		assertEquals(3, jdbc.count("select id from connection_item"));
	}

	@Test
	public void failingStatementInTransactionThrows() {
		DataSourceManager.begin();
		jdbc.update("insert into connection_item values (1)");
		try {
			// Inserting primary key 1 again must fail with a DataAccessException wrapping the
			// SQLException. After the rollback the first insert is gone as well, so the count is
			// 0.
			jdbc.update("insert into connection_item values (1)");
			fail("a duplicate key must throw");
		} catch (DataAccessException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		DataSourceManager.rollback();
		assertEquals(0, jdbc.count("select id from connection_item"));
	}

	@Test
	public void badSqlThrowsWithTheSqlException() {
		try {
			jdbc.query("select no_such_column from connection_item");
			fail("bad SQL must throw");
		} catch (DataAccessException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void unreachableDataSourceThrows() throws SQLException {
		// Nothing listens at this address, so getting a connection fails. The exception carries
		// the connection-failure message and has the SQLException as its cause.
		JdbcTemplate unreachable = new JdbcTemplate(new MariaDbDataSource("jdbc:mariadb://localhost:1/none"));
		try {
			unreachable.update("delete from connection_item");
			fail("a DataSource that cannot connect must throw");
		} catch (DataAccessException e) {
			assertEquals("获取数据库连接失败", e.getMessage());
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

}

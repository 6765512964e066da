/*
 * Integration tests of JdbcTemplate's write methods on an update_item table that is recreated
 * before each test. They cover the changed-row counts that update returns, and generated keys
 * captured in AutoKey holders of Integer, Long and String type. They also cover stored procedure
 * calls, with and without OUT parameters.
 */
package com.melvotra.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class UpdateTest {

	private JdbcTemplate jdbc;

	@Before
	public void createTable() throws SQLException {
		jdbc = new JdbcTemplate(LocalDatabase.dataSource());
		jdbc.update("drop table if exists update_item");
		jdbc.update("create table update_item (id bigint auto_increment primary key, name varchar(20))");
	}

	@Test
	public void updateReturnsTheRowsChanged() {
		assertEquals(2, jdbc.update("insert into update_item (name) values (?), (?)", "a", "b"));
		assertEquals(1, jdbc.update("update update_item set name = ? where name = ?", "c", "a"));
		assertEquals(2, jdbc.update("delete from update_item"));
	}

	@Test
	public void updateStoresTheGeneratedKeyInItsHolder() {
		AutoKey.IntegerAutoKey intKey = AutoKey.newInstanceWithInteger();
		AutoKey.LongAutoKey longKey = AutoKey.newInstanceWithLong();
		AutoKey.StringAutoKey stringKey = AutoKey.newInstanceWithString();
		jdbc.update("insert into update_item (name) values (?)", intKey, "a");
		jdbc.update("insert into update_item (name) values (?)", longKey, "b");
		jdbc.update("insert into update_item (name) values ('c')", stringKey);
		// On the fresh table the three inserts get consecutive auto-increment ids, so the long key
		// is first + 1 and the string key is first + 2.
		int first = intKey.get();
		assertEquals(Long.valueOf(first + 1), longKey.get());
		assertEquals(String.valueOf(first + 2), stringKey.get());
		assertEquals("b", jdbc.queryForObject("select name from update_item where id = ?", String.class, longKey.get()));

		AutoKey untouched = AutoKey.newInstanceWithType(long.class);
		// No row has id -1, so the update changes nothing, generates no key and leaves the holder
		// null.
		assertEquals(0, jdbc.update("update update_item set name = 'd' where id = ?", untouched, -1));
		assertNull(untouched.get());
	}

	@Test(expected = IllegalArgumentException.class)
	public void autoKeyRefusesUnsupportedTypes() {
		// Short is not an accepted key type, so creating a holder for it throws
		// IllegalArgumentException.
		AutoKey.newInstanceWithType(Short.class);
	}

	@Test
	public void callReturnsOutParametersByPosition() {
		jdbc.update("drop procedure if exists update_sum");
		jdbc.update("create procedure update_sum(in a int, in b int, out total int, out product int)"
				+ " begin set total = a + b; set product = a * b; end");
		Map<Integer, Object> expected = new HashMap<Integer, Object>();
		expected.put(1, 5);
		expected.put(2, 6);
		// OUT values are keyed by their order among the OUT parameters, not by their place in the
		// call. So total (2 + 3 = 5) is 1 and product (2 * 3 = 6) is 2; the int array gives their
		// SQL types.
		assertEquals(expected, jdbc.call("{call update_sum(?, ?, ?, ?)}", new Object[] { 2, 3 },
				new int[] { Types.INTEGER, Types.INTEGER }));

		jdbc.update("drop procedure if exists update_add");
		jdbc.update("create procedure update_add(in n varchar(20)) begin insert into update_item (name) values (n); end");
		// With no OUT types the call returns null, but the procedure still ran and inserted e.
		assertNull(jdbc.call("{call update_add(?)}", new Object[] { "e" }, null));
		assertEquals("e", jdbc.queryForObject("select name from update_item", String.class));
	}

}

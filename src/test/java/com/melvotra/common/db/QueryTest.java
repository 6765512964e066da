/*
 * Integration tests of JdbcTemplate's read methods, run against a query_item table created once
 * for the class. The rows are (1, apple, qty 3), (2, pear, 5) and (3, plum, 7), and only apple has
 * a stamp. The tests cover mapper-based row lists, map rows keyed by label, zero-or-one-row
 * lookups, first-column lists converted to a type, and count queries built from a select.
 */
package com.melvotra.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melvotra.common.db.mapper.RowMapper;

public class QueryTest {

	private static JdbcTemplate jdbc;

	/**
	 * Reads the name column by label, so any query using this mapper must return a column named
	 * name.
	 */
	private static final RowMapper<String> NAME_MAPPER = new RowMapper<String>() {
		@Override
		public String rowMap(ResultSet rs) throws SQLException {
			return rs.getString("name");
		}
	};

	/**
	 * Runs once per class: no test writes, so all of them can share the same three rows.
	 */
	@BeforeClass
	public static void createTable() throws SQLException {
		jdbc = new JdbcTemplate(LocalDatabase.dataSource());
		jdbc.update("drop table if exists query_item");
		jdbc.update("create table query_item (id int primary key, name varchar(20), qty int, made date, stamp datetime)");
		jdbc.update("insert into query_item values (1, 'apple', 3, '2024-01-02', '2024-01-02 10:11:12'),"
				+ " (2, 'pear', 5, '2024-02-03', null), (3, 'plum', 7, '2024-03-04', null)");
	}

	@Test
	public void queryMapsEveryRowInOrder() {
		assertEquals(Arrays.asList("apple", "pear", "plum"), jdbc.query("select name from query_item order by id", NAME_MAPPER));
		// The bound 4 makes qty > 4 keep pear (5) and plum (7).
		assertEquals(Arrays.asList("pear", "plum"),
				jdbc.query("select name from query_item where qty > ? order by id", NAME_MAPPER, 4));
	}

	@Test
	public void queryForMapsKeysRowsByLabelAndBindsParametersInOrder() {
		// Parameters bind in order, so 2 < qty < 6 keeps apple (3) and pear (5). The map keys are
		// id and the alias label, not name.
		List<Map<String, Object>> rows = jdbc.query("select id, name as label from query_item where qty > ? and qty < ?", 2, 6);
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("id", "label"), new ArrayList<String>(rows.get(0).keySet()));
		assertEquals("apple", rows.get(0).get("label"));
		assertEquals("pear", rows.get(1).get("label"));
	}

	@Test
	public void queryForObjectTakesZeroOrOneRow() {
		// The count is read through Number so the test does not depend on which integer class the
		// driver returns; the alias aa is the map key.
		assertEquals(3L, ((Number) jdbc.queryForObject("select count(1) aa from query_item").get("aa")).longValue());
		assertEquals("pear", jdbc.queryForObject("select name from query_item where id = ?", NAME_MAPPER, 2));
		// No matching row gives null rather than an exception. Two matching rows (pear and plum
		// for qty > 4) must throw.
		assertNull(jdbc.queryForObject("select name from query_item where id = ?", NAME_MAPPER, 99));
		assertNull(jdbc.queryForObject("select * from query_item where id = ?", 99));
		try {
			jdbc.queryForObject("select name from query_item where qty > ?", NAME_MAPPER, 4);
			fail("two rows must throw");
		} catch (DataAccessException e) {
			assertEquals("结果集数据不止一行", e.getMessage());
		}
	}

	@Test
	public void queryForListConvertsTheFirstColumn() {
		// Only the first column is converted, so the name column is ignored.
		assertEquals(Arrays.asList(3, 5, 7), jdbc.queryForList("select qty, name from query_item order by id", Integer.class));
		assertEquals(Arrays.asList("plum"), jdbc.queryForList("select name from query_item where id > ?", String.class, 2));
		assertEquals(java.sql.Date.valueOf("2024-01-02"),
				jdbc.queryForList("select made from query_item order by id", java.sql.Date.class).get(0));
		// Timestamp.equals accepts only Timestamps, so this checks that a datetime requested as
		// java.util.Date comes back as a Timestamp with the same value.
		assertEquals(java.sql.Timestamp.valueOf("2024-01-02 10:11:12"),
				jdbc.queryForList("select stamp from query_item order by id", java.util.Date.class).get(0));
	}

	@Test
	public void queryForObjectWithTypeReturnsOneValue() {
		assertEquals(Long.valueOf(7), jdbc.queryForObject("select max(qty) from query_item", Long.class));
		assertEquals("pear", jdbc.queryForObject("select name from query_item where id = ?", String.class, 2));
		// max over no rows is SQL NULL, which comes back as null rather than 0.
		assertNull(jdbc.queryForObject("select max(qty) from query_item where id > 3", Integer.class));
	}

	@Test
	public void countDropsTheSelectListAndLimit() {
		// limit 1 would return one row, yet the expected count is 2. So count must drop the select
		// list and the limit and count every match.
		assertEquals(2, jdbc.count("select id, name from query_item where qty > ? limit 1", 4));
		// limit_qty contains the word limit inside a name, and the count must still be 2, so that
		// text must stay intact.
		assertEquals(2, jdbc.count("select id from (select id, qty limit_qty from query_item) q where limit_qty > ?", 4));
		assertEquals(2L, jdbc.countForLong("select id from query_item where qty > ? limit 1", Arrays.asList(4)));
		// The sequence engine counts past the int range without storing rows.
		assertEquals(3000000000L, jdbc.countForLong("select seq from seq_1_to_3000000000"));
		try {
			// select 1 has no FROM clause, so nothing can be counted; the message includes the
			// rejected SQL.
			jdbc.count("select 1");
			fail("SQL without FROM must throw");
		} catch (RuntimeException e) {
			assertEquals("无效的统计SQL:select 1", e.getMessage());
		}
	}

}

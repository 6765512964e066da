/*
 * Runnable demo. It recreates example_item and inserts two rows, with an AutoKey receiving each
 * generated id. It prints the rows as maps, a single-column list and a count. Then it runs an
 * insert and an update in one transaction and prints the committed rows.
 */
package com.melvotra.common.db;

/**
 * A short run through the library against the MariaDB server of {@link LocalDatabase}:
 * inserts, reads, counts and one transaction.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(LocalDatabase.dataSource());
		jdbc.update("drop table if exists example_item");
		jdbc.update("create table example_item (id int auto_increment primary key, name varchar(50) not null)");

		// One key holder is reused, and each insert overwrites its value, so get() prints the id
		// of the row just inserted.
		AutoKey.IntegerAutoKey key = AutoKey.newInstanceWithInteger();
		for (String name : new String[] { "apple", "pear" }) {
			jdbc.update("insert into example_item (name) values (?)", key, name);
			System.out.println("inserted " + name + " with id " + key.get());
		}
		System.out.println("rows: " + jdbc.query("select id, name from example_item order by id"));
		System.out.println("names: " + jdbc.queryForList("select name from example_item order by id", String.class));
		System.out.println("count: " + jdbc.count("select id from example_item"));

		// On success it commits; on failure it rolls back and rethrows. The finally block closes
		// the connection in both cases, so it does not stay open after the transaction.
		DataSourceManager.begin();
		try {
			jdbc.update("insert into example_item (name) values (?)", "plum");
			jdbc.update("update example_item set name = ? where name = ?", "banana", "pear");
			DataSourceManager.commit();
		} catch (RuntimeException e) {
			DataSourceManager.rollback();
			throw e;
		} finally {
			jdbc.closeConnection();
		}
		System.out.println("committed: " + jdbc.query("select id, name from example_item order by id"));
	}

}

package com.melvotra.common.db;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The MariaDB server used by the tests and the example. Its JDBC URL, with user and password,
 * comes from the environment variable MELVOTRA_DB_URL and defaults to the server that .ci/run
 * starts on localhost.
 */
public final class LocalDatabase {

	public static final String DEFAULT_URL = "jdbc:mariadb://localhost:3306/melvotra_test?user=melvotra&password=melvotra";

	private static DataSource dataSource;

	private LocalDatabase() {
	}

	public static synchronized DataSource dataSource() throws SQLException {
		if (dataSource == null) {
			String url = System.getenv("MELVOTRA_DB_URL");
			dataSource = new MariaDbDataSource(url == null || url.isEmpty() ? DEFAULT_URL : url);
		}
		return dataSource;
	}

}

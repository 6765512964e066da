/*
 * Unchecked exception for failed database access, built from a message, a cause or both; being a
 * RuntimeException, callers need not declare it.
 */
package com.melvotra.common.db;

/**
 * {@link JdbcTemplate}访问数据库失败时抛出的异常，非受检异常
 */
public class DataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}

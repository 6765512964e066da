/*
 * Converts the current ResultSet row into one object of type T.
 */
package com.melvotra.common.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper<T> {

    T rowMap(ResultSet rs) throws SQLException;

}

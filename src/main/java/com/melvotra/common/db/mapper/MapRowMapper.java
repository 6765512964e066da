/*
 * Turns the current row of a ResultSet into a map from column label to value, kept in column
 * order. It reads only the current row and never moves the cursor, so the caller drives iteration
 * and calls rowMap once per row.
 */
package com.melvotra.common.db.mapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 将当前行映射成Map，键为列的别名（label），按列的顺序存放
 */
public class MapRowMapper implements RowMapper<Map<String, Object>> {

    @Override
    public Map<String, Object> rowMap(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int count = metaData.getColumnCount();
        Map<String, Object> row = new LinkedHashMap<String, Object>(count);
        // JDBC columns are numbered from 1, hence the bounds. getColumnLabel returns an alias when
        // one is given, so "name as label" gives the key label. A repeated label overwrites the
        // earlier value but keeps its first position.
        for (int i = 1; i <= count; i++) {
            row.put(metaData.getColumnLabel(i), rs.getObject(i));
        }
        return row;
    }

    private MapRowMapper() {
    }

    public static MapRowMapper newInstance() {
        return new MapRowMapper();
    }

}

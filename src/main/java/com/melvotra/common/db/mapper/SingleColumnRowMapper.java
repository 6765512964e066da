/*
 * Maps the first column of the current ResultSet row to one value of a requested Java type,
 * choosing the typed JDBC getter from that type and falling back to getObject for any other type.
 */
package com.melvotra.common.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;

public class SingleColumnRowMapper<T> implements RowMapper<T> {
    private Class type;

    @Override
    public T rowMap(ResultSet rs) throws SQLException {
        Object value = null;
        if (Integer.class == type || int.class == type) {
            value = rs.getInt(1);
        } else if (Long.class == type || long.class == type) {
            value = rs.getLong(1);
        } else if (Byte.class == type || byte.class == type) {
            value = rs.getByte(1);
        } else if (Float.class == type || float.class == type) {
            value = rs.getFloat(1);
        } else if (Double.class == type || double.class == type) {
            value = rs.getDouble(1);
        } else if (String.class == type) {
            value = rs.getString(1);
        }
        else if (Date.class == type) {
            // java.util.Date is read through getTimestamp, a Date subclass, so the time of day is
            // kept.
            value = rs.getTimestamp(1);
        }
        else if (java.sql.Date.class == type) {
            value = rs.getDate(1);
        }
        else if (Time.class == type) {
            value = rs.getTime(1);
        } else {
            value = rs.getObject(1);
        }
        // wasNull is checked after the read: for wrapper types a SQL NULL becomes null, e.g.
        // Integer gives null where getInt returned 0, while int keeps 0.
        if (rs.wasNull() && !type.isPrimitive()) {
            value = null;
        }
        return (T) value;
    }

    private SingleColumnRowMapper(Class<T> requireType) {
        this.type = requireType;
    }

    public static <T> SingleColumnRowMapper newInstance(Class<T> requireType) {
        return new SingleColumnRowMapper<T>(requireType);
    }

}

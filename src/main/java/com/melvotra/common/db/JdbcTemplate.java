package com.melvotra.common.db;

import com.melvotra.common.db.mapper.MapRowMapper;
import com.melvotra.common.db.mapper.RowMapper;
import com.melvotra.common.db.mapper.SingleColumnRowMapper;
import com.melvotra.common.db.util.JdbcUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 基于JDBC的模板类，用于连接数据库执行SQL。
 * <p>
 * 增、删、改方法统一使用update方法<br>
 * 查询方法，分为全表查询query和唯一行查询queryForObject以及对多条记录或单条记录仅查其中一列的queryForList、queryForObject<br>
 * 默认在非事物状态下执行后自动关闭连接，可通过setAutoClose(false)改为手动关闭连接
 */
public class JdbcTemplate {

	/**
	 * 数据源
	 */
	private DataSource dataSource;

	/**
	 * 自动关闭连接标识，ThreadLocal表示每个线程维护自己的标识
	 */
	private static ThreadLocal<Boolean> AUTO_CLOSE = new ThreadLocal<Boolean>();

	/**
	 * Holds no connection itself. Every call fetches this thread's connection for the DataSource
	 * from DataSourceManager.
	 */
	public JdbcTemplate(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @see #query(String, RowMapper, Object...)
	 * @param sql
	 * @param rowMapper
	 * @return
	 * @throws DataAccessException
	 */
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) throws DataAccessException {
		// Null params binds nothing, the same as an empty list.
		return query(sql, null, rowMapper);
	}

	/**
	 * 按给定的RowMapper查询全部行，默认关闭Connection
	 * 
	 * @param sql
	 * @param rowMapper
	 * @param params
	 *            占位参数
	 * @return
	 * @throws DataAccessException
	 */
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) throws DataAccessException {
		return query(sql, Arrays.asList(params), rowMapper);
	}

	/**
	 * 
	 * @see #query(String, RowMapper, Object...)
	 * @param sql
	 * @param params
	 * @param rowMapper
	 * @return
	 */
	public <T> List<T> query(String sql, @SuppressWarnings("rawtypes") List params, RowMapper<T> rowMapper)
			throws DataAccessException {
		Connection conn = getConnection();
		PreparedStatement stat = null;
		ResultSet rs = null;
		List<T> result = new ArrayList<T>();
		try {
			stat = conn.prepareStatement(sql);
			setPreparedStatement(stat, params);
			rs = stat.executeQuery();
			result = resultToList(rs, rowMapper);
		} catch (SQLException e) {
			// A SQL failure closes the thread's connection even inside a transaction.
			// DataSourceManager then skips it at commit or rollback and opens a new one on the
			// next call.
			closeConnection();
			conn = null;// 释放连接
			throw new DataAccessException(e);
		} finally {
			closeResultSet(rs);
			closeStatement(stat);
			// Runs on both success and failure. Outside a transaction with auto-close on, the
			// connection is closed after every call.
			tryToCloseConnection();
		}
		return result;
	}

	/**
	 * @see #query(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @see #query(String, List, RowMapper)
	 * @see #query(String, Object...)
	 * @param sql
	 * @return
	 * @throws DataAccessException
	 */
	public List<Map<String, Object>> query(String sql, @SuppressWarnings("rawtypes") List params)
			throws DataAccessException {
		return query(sql, params, MapRowMapper.newInstance());
	}

	/**
	 * @see #query(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @param sql
	 * @return
	 * @throws DataAccessException
	 */
	public List<Map<String, Object>> query(String sql) throws DataAccessException {
		return query(sql, new ArrayList<Object>(0));
	}

	/**
	 * @see #query(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @see #query(String, List, RowMapper)
	 * @param sql
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public List<Map<String, Object>> query(String sql, Object... params) throws DataAccessException {
		return query(sql, Arrays.asList(params));
	}

	/**
	 * 按给定的RowMapper查询唯一一行数据
	 * 
	 * @param sql
	 * @param params
	 * @param rowMapper
	 * @return
	 * @throws DataAccessException
	 *             如果返回的ResultSet不止一行数据，将抛出此异常
	 */
	public <T> T queryForObject(String sql, @SuppressWarnings("rawtypes") List params, RowMapper<T> rowMapper)
			throws DataAccessException {
		Connection conn = getConnection();
		PreparedStatement stat = null;
		ResultSet rs = null;
		T result = null;
		try {
			stat = conn.prepareStatement(sql);
			setPreparedStatement(stat, params);
			rs = stat.executeQuery();
			// Zero rows returns null and a second row throws, so only zero or one row is accepted.
			if (rs.next()) {
				result = rowMapper.rowMap(rs);
			}
			if (rs.next()) {
				throw new DataAccessException("结果集数据不止一行");
			}
		} catch (SQLException e) {
			closeConnection();
			conn = null;// 释放连接
			throw new DataAccessException(e);
		} finally {
			closeResultSet(rs);
			closeStatement(stat);
			tryToCloseConnection();
		}
		return result;
	}

	/**
	 * @see #queryForObject(String, RowMapper, Object...)
	 * @param sql
	 * @param rowMapper
	 * @return
	 * @throws DataAccessException
	 */
	public <T> T queryForObject(String sql, RowMapper<T> rowMapper) throws DataAccessException {
		return queryForObject(sql, null, rowMapper);
	}

	/**
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param rowMapper
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public <T> T queryForObject(String sql, RowMapper<T> rowMapper, Object... params) throws DataAccessException {
		return queryForObject(sql, Arrays.asList(params), rowMapper);
	}

	/**
	 * @see #queryForObject(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @return
	 * @throws DataAccessException
	 */
	public Map<String, Object> queryForObject(String sql) throws DataAccessException {
		return queryForObject(sql, new ArrayList<Object>(0));
	}

	/**
	 * @see #queryForObject(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public Map<String, Object> queryForObject(String sql, Object... params) throws DataAccessException {
		return queryForObject(sql, Arrays.asList(params));
	}

	/**
	 * @see #queryForObject(String, RowMapper, Object...)
	 * @see MapRowMapper#newInstance()
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public Map<String, Object> queryForObject(String sql, @SuppressWarnings("rawtypes") List params)
			throws DataAccessException {
		return queryForObject(sql, params, MapRowMapper.newInstance());
	}

	/**
	 * @see #queryForList(String, List, Class)
	 * @param sql
	 * @param elementType
	 * @return
	 * @throws DataAccessException
	 */
	public <T> List<T> queryForList(String sql, Class<T> elementType) throws DataAccessException {
		return queryForList(sql, null, elementType);
	}

	/**
	 * @see #queryForList(String, List, Class)
	 * @param sql
	 * @param elementType
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public <T> List<T> queryForList(String sql, Class<T> elementType, Object... params) throws DataAccessException {
		return queryForList(sql, Arrays.asList(params), elementType);
	}

	/**
	 * 查询多条记录但其中一列<br>
	 * 当查询的结果有多列时，取其第一列的数据，其余列的数据抛弃<br>
	 * 例如 select username,id from u where id = X 查询出来有两列，但只取username的数据<br>
	 * 内部使用SingleColumnRowMapper来完成的
	 * 
	 * @see SingleColumnRowMapper#newInstance(Class)
	 * @see #query(String, RowMapper, Object...)
	 * @param sql
	 * @param params
	 * @param elementType
	 * @return
	 * @throws DataAccessException
	 */
	public <T> List<T> queryForList(String sql, @SuppressWarnings("rawtypes") List params, Class<T> elementType)
			throws DataAccessException {
		RowMapper<T> mapper = SingleColumnRowMapper.newInstance(elementType);
		return query(sql, params, mapper);
	}

	/**
	 * 查询唯一一条记录，并且仅取其结果的第一列作为返回<br>
	 * 可查询如 select count(1) aa from a where X--此时返回的是aa列对相应的值<br>
	 * ResultSet若查询得多于一行数据时，则抛出{@link DataAccessException}<br>
	 * 
	 * @see SingleColumnRowMapper#newInstance(Class)
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param requireType
	 * @return
	 * @throws DataAccessException
	 */
	public <T> T queryForObject(String sql, Class<T> requireType) throws DataAccessException {
		return queryForObject(sql, null, requireType);
	}

	/**
	 * 查询唯一一条记录，并且仅取其结果的第一列作为返回<br>
	 * 可查询如 select count(1) aa from a where X--此时返回的是aa列对相应的值<br>
	 * ResultSet若查询得多于一行数据时，则抛出{@link DataAccessException}<br>
	 * 
	 * @see SingleColumnRowMapper#newInstance(Class)
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param params
	 * @param requireType
	 * @return
	 * @throws DataAccessException
	 */
	public <T> T queryForObject(String sql, Class<T> requireType, Object... params) throws DataAccessException {
		return queryForObject(sql, Arrays.asList(params), requireType);
	}

	/**
	 * 查询唯一一条记录，并且仅取其结果的第一列作为返回<br>
	 * 可查询如 select count(1) aa from a where X--此时返回的是aa列对相应的值<br>
	 * ResultSet若查询得多于一行数据时，则抛出{@link DataAccessException}<br>
	 * 
	 * @see SingleColumnRowMapper#newInstance(Class)
	 * @see #queryForObject(String, List, RowMapper)
	 * @param sql
	 * @param params
	 * @param requireType
	 * @return
	 * @throws DataAccessException
	 */
	public <T> T queryForObject(String sql, @SuppressWarnings("rawtypes") List params, Class<T> requireType)
			throws DataAccessException {
		RowMapper<T> mapper = SingleColumnRowMapper.newInstance(requireType);
		return queryForObject(sql, params, mapper);
	}

	/**
	 * 修改表数据，默认关闭连接，没有带占位符的参数
	 * 
	 * @param sql
	 * @return
	 * @throws DataAccessException
	 */
	public int update(String sql) throws DataAccessException {
		return update(sql, new ArrayList<Object>(0));
	}

	/**
	 * 修改表数据，默认关闭连接，没有主键存储，带占位符的参数params
	 * 
	 * @param sql
	 * @param params
	 * @return
	 * @throws DataAccessException
	 */
	public int update(String sql, Object... params) throws DataAccessException {
		return update(sql, Arrays.asList(params));
	}

	/**
	 * 修改表数据，默认关闭连接，没有主键存储
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public int update(String sql, @SuppressWarnings("rawtypes") List params) throws DataAccessException {
		return update(sql, params, null);
	}

	/**
	 * 修改表数据，默认关闭连接，将主键设置到key中,不带占位符的参数<br>
	 * 
	 * @param sql
	 * @param key
	 * @return
	 */
	public int update(String sql, AutoKey key) throws DataAccessException {
		return update(sql, new ArrayList<Object>(0), key);
	}

	/**
	 * 修改表数据，默认关闭连接，将主键设置到key中,带占位符的参数<br>
	 * 
	 * @param sql
	 * @param key
	 * @param params
	 * @return
	 */
	public int update(String sql, AutoKey key, Object... params) throws DataAccessException {
		return update(sql, Arrays.asList(params), key);
	}

	/**
	 * 修改表数据，默认关闭连接，将主键设置到key中
	 * 
	 * @param sql
	 * @param key
	 *            不为null，表示需要获取主键
	 * @param params
	 * @return
	 */
	public int update(String sql, @SuppressWarnings("rawtypes") List params, AutoKey key) throws DataAccessException {
		Connection conn = getConnection();
		PreparedStatement stat = null;
		int rows = 0;
		try {
			if (key != null) {
				// Generated keys are requested only when a holder is given. They are read only if
				// at least one row changed; otherwise the key stays unset.
				stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				stat = conn.prepareStatement(sql);
			}
			setPreparedStatement(stat, params);
			rows = stat.executeUpdate();

			if (key != null && rows > 0) {
				ResultSet keys = stat.getGeneratedKeys();
				resolveAutoKey(keys, key);
			}
		} catch (SQLException e) {
			closeConnection();
			conn = null;// 释放连接
			throw new DataAccessException(e);
		} finally {
			closeStatement(stat);
			tryToCloseConnection();
		}
		return rows;
	}

	/**
	 * 执行存储过程
	 * <p>
	 * 返回输出参数的值，键为输出参数的序号（从1开始）；没有输出参数值时返回null<br>
	 * 输出参数紧跟在输入参数之后注册
	 * 
	 * @param call
	 * @param inArgs
	 * @param outArgs
	 * @return
	 * @throws DataAccessException
	 */
	public Map<Integer, Object> call(String call, Object[] inArgs, int[] outArgs) throws DataAccessException {
		Connection conn = getConnection();
		CallableStatement stat = null;
		ResultSet rs = null;
		try {
			stat = conn.prepareCall(call);
			setPreparedStatement(stat, inArgs == null ? null : Arrays.asList(inArgs));
			// Out parameters are registered right after the inputs. With 2 inputs and 2 outputs
			// they sit at indexes 3 and 4 and come back under keys 1 and 2.
			int start = inArgs == null ? 1 : inArgs.length + 1;
			if (outArgs != null) {
				registerOutParameter(stat, start, outArgs);
			}
			stat.execute();
			Map<Integer, Object> result = new HashMap<Integer, Object>();
			for (int i = 0; outArgs != null && i < outArgs.length; i++) {
				result.put(i + 1, stat.getObject(start + i));
			}
			// With no out parameters the caller gets null, not an empty map.
			return result.size() == 0 ? null : result;
		} catch (SQLException e) {
			closeConnection();
			conn = null;// 释放连接
			throw new DataAccessException(e);
		} finally {
			closeResultSet(rs);
			closeStatement(stat);
			tryToCloseConnection();
		}
	}

	/**
	 * 统计数据量，返回int值。<br>
	 * 该方法，仅针对聚合函数作了量的统计，如果其他情况请使用非count、countForLong方法
	 * 
	 * @param sql
	 * @return
	 */
	public int count(String sql) throws DataAccessException {
		// The select list is replaced by count(1), so the original columns do not matter. A kept
		// GROUP BY yields several rows, and queryForObject then throws.
		String countSql = queryToCount(sql);
		return queryForObject(countSql, Integer.class).intValue();
	}

	/**
	 * 统计数据量，返回int值。<br>
	 * 该方法，仅针对聚合函数作了量的统计，如果其他情况请使用非count、countForLong方法
	 * 
	 * @param sql
	 * @return
	 */
	public int count(String sql, List params) throws DataAccessException {
		String countSql = queryToCount(sql);
		return queryForObject(countSql, params, Integer.class).intValue();
	}

	/**
	 * 统计数据量，返回int值。<br>
	 * 该方法，仅针对聚合函数作了量的统计，如果其他情况请使用非count、countForLong方法
	 * 
	 * @param sql
	 * @return
	 */
	public int count(String sql, Object... params) throws DataAccessException {
		String countSql = queryToCount(sql);
		return queryForObject(countSql, Integer.class, params).intValue();
	}

	/**
	 * 统计数据量，返回long值。<br>
	 * 该方法，仅针对聚合函数作了量的统计，如果其他情况请使用非count、countForLong方法
	 * 
	 * @param sql
	 * @return
	 */
	public long countForLong(String sql, List params) throws DataAccessException {
		String countSql = queryToCount(sql);
		return queryForObject(countSql, params, Long.class).longValue();
	}

	/**
	 * 统计数据量，返回long值。<br>
	 * 该方法，仅针对聚合函数作了量的统计，如果其他情况请使用非count、countForLong方法
	 * 
	 * @param sql
	 * @return
	 */
	public long countForLong(String sql, Object... params) throws DataAccessException {
		String countSql = queryToCount(sql);
		return queryForObject(countSql, Long.class, params).longValue();
	}

	public boolean isAutoClose() {
		Boolean autoClose = AUTO_CLOSE.get();
		// Unset means true. AUTO_CLOSE is static, so the setting belongs to the thread and is
		// shared by every JdbcTemplate used on it.
		return autoClose == null ? true : autoClose.booleanValue();
	}

	/**
	 * 设置默认自动关闭连接标识,false为手动关闭连接
	 * 
	 * @param autoClose
	 */
	public void setAutoClose(boolean autoClose) {
		// Affects all JdbcTemplate instances on the calling thread until changed. With false,
		// connections stay open until closeConnection is called.
		AUTO_CLOSE.set(autoClose);

	}

	/**
	 * 将SQL语句转换成统一数量的统计SQL语句
	 * 
	 * @param sql
	 * @return
	 */
	private String queryToCount(String sql) {
		// Everything from the first " FROM " up to the first " LIMIT " is kept. For example,
		// "select id from t where a=? limit 10" becomes "SELECT count(1) total  from t where a=?
		// ". The spaces around FROM are required, and a FROM inside a subquery in the select list
		// is matched first.
		String upperSql = sql.toUpperCase();
		int sidx = upperSql.indexOf(" FROM ");
		if (sidx < 0) {
			throw new RuntimeException("无效的统计SQL:" + sql);
		}
		int eidx = upperSql.indexOf(" LIMIT ");
		String snippet = "";
		if (eidx != -1) {
			// eidx + 1 keeps the space before LIMIT. The indexes come from the upper-cased copy
			// but cut the original, so they line up only while upper-casing keeps the length.
			snippet = sql.substring(sidx, eidx + 1);
		} else {
			snippet = sql.substring(sidx);
		}
		return "SELECT count(1) total " + snippet;
	}

	/**
	 * 将值存入key中
	 * 
	 * @param keys
	 * @param key
	 * @throws SQLException
	 */
	private void resolveAutoKey(ResultSet keys, AutoKey key) throws SQLException {
		// Only column 1 of the first generated-key row is read. Further keys from a multi-row
		// insert are ignored.
		if (keys.next()) {
			Object value = null;
			// getInt and getLong return 0 for a SQL NULL key. Subclasses other than the three
			// nested ones fall back to getObject.
			if (key instanceof AutoKey.IntegerAutoKey) {
				value = keys.getInt(1);
			} else if (key instanceof AutoKey.LongAutoKey) {
				value = keys.getLong(1);
			} else if (key instanceof AutoKey.StringAutoKey) {
				value = keys.getString(1);
			} else {
				value = keys.getObject(1);
			}
			key.set(value);
		}

	}

	/**
	 * 将ResultSet按rowMapper映射成list
	 * 
	 * @param rs
	 * @param rowMapper
	 * @return
	 * @throws SQLException
	 */
	private <T> List<T> resultToList(ResultSet rs, RowMapper<T> rowMapper) throws SQLException {
		List<T> results = new ArrayList<T>();
		while (rs.next()) {
			results.add(rowMapper.rowMap(rs));
		}
		return results;
	}

	/**
	 * 为PreparedStatement设置参数
	 * 
	 * @param stat
	 * @param params
	 * @throws SQLException
	 */
	private void setPreparedStatement(PreparedStatement stat, List params) throws SQLException {
		// Values bind to placeholders 1..n in list order through setObject. A list shorter than
		// the placeholder count leaves the rest unbound.
		if (params == null || params.size() == 0) {
			return;
		}
		for (int i = 0; i < params.size(); i++) {
			stat.setObject(i + 1, params.get(i));
		}
	}

	private void registerOutParameter(CallableStatement stat, int start, int[] types) throws SQLException {
		for (int i = 0; i < types.length; i++) {
			stat.registerOutParameter(start + i, types[i]);
		}
	}

	/*------------------数据库连接-------------------------------------*/

	/**
	 * 获取连接，如果当前ThreadLocal没有连接，或被关闭，则从数据源中重新获取，
	 * 并放到ThreadLocal中，以供使用。
	 * 
	 * @see DataSourceManager#getConnection(DataSource)
	 * @return
	 * @throws DataAccessException
	 */
	private Connection getConnection() {
		try {
			return DataSourceManager.getConnection(dataSource);
		} catch (SQLException e) {
			throw new DataAccessException("获取数据库连接失败", e);
		}
	}

	public void closeConnection() {
		// Closes the connection but leaves it in the thread's map. DataSourceManager.getConnection
		// later sees it is closed and opens a replacement.
		Connection conn = DataSourceManager.getCurrentConnection(dataSource);
		JdbcUtils.closeConnection(conn);
	}

	private void closeResultSet(ResultSet rs) {
		JdbcUtils.closeResultSet(rs);
	}

	private void closeStatement(PreparedStatement stat) {
		JdbcUtils.closeStatement(stat);
	}

	/**
	 * Returns whether it closed the connection. Inside a transaction the connection stays open, so
	 * every statement shares it until commit or rollback.
	 */
	private boolean tryToCloseConnection() {
		if (!DataSourceManager.isTransactionFlag() && isAutoClose()) {// 如果当前没有事物提交状态，且需要自动关闭连接
			closeConnection();
			return true;
		}
		return false;
	}

}

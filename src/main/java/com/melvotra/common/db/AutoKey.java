/*
 * Holds one generated primary-key value. The subclass picked by the factory methods tells
 * JdbcTemplate.resolveAutoKey whether to read the key column with getInt, getLong or getString
 * before calling set.
 */
package com.melvotra.common.db;

/**
 * 用于在{@link JdbcTemplate#update(String, AutoKey, Object...)}中存放主键的值
 */
public abstract class AutoKey<T> {
	/**
	 * Stays null until a key row is read, and is not cleared between uses.
	 */
	private T value;

	public T get() {
		return value;
	}

	public void set(T instance) {
		this.value = instance;
	}

	public static IntegerAutoKey newInstanceWithInteger() {
		return new IntegerAutoKey();
	}

	public static LongAutoKey newInstanceWithLong() {
		return new LongAutoKey();
	}

	public static StringAutoKey newInstanceWithString() {
		return new StringAutoKey();
	}

	public static AutoKey newInstanceWithType(@SuppressWarnings("rawtypes") Class type) {
		// Primitive and wrapper classes map alike, so int.class yields an IntegerAutoKey; any
		// other type, such as Short.class, throws.
		if (type == Integer.class || type == int.class) {
			return newInstanceWithInteger();
		} else if (type == Long.class || type == long.class) {
			return newInstanceWithLong();
		} else if (type == String.class) {
			return newInstanceWithString();
		} else {
			throw new IllegalArgumentException("不支持非int、long、String类型的主键");
		}
	}

	public static final class IntegerAutoKey extends AutoKey<Integer> {

		private IntegerAutoKey() {
			super();
		}
	}

	public static final class LongAutoKey extends AutoKey<Long> {

		private LongAutoKey() {
			super();
		}

	}

	public static final class StringAutoKey extends AutoKey<String> {

		private StringAutoKey() {
			super();
		}

	}

}

/*
 * String helpers for building SQL text: joining pieces with a separator, and turning camelCase
 * names into snake_case.
 */
package com.melvotra.common.db.util;

import java.util.List;

/**
 * 字符串工具类
 */
public class Utils {

	private Utils() {
	}

	/**
	 * 用separator连接各个元素，如 join(",", [a=?, b=?]) 得到 a=?,b=?
	 */
	public static String join(String separator, List<String> parts) {
		return String.join(separator, parts);
	}

	/**
	 * 驼峰名转蛇形名，如 unitPrice 得到 unit_price，ShopItem 得到 shop_item
	 */
	public static String camelToSnake(String camel) {
		// The capacity leaves room for a few underscores, and the builder grows if more are
		// needed.
		StringBuilder sb = new StringBuilder(camel.length() + 4);
		for (int i = 0; i < camel.length(); i++) {
			char c = camel.charAt(i);
			if (Character.isUpperCase(c)) {
				// A leading capital gets no underscore, so ShopItem gives shop_item and not
				// _shop_item. Every later capital gets one, so URLName gives u_r_l_name.
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}

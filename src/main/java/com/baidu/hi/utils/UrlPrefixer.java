/*
 * Each prependPrefixN puts the matching Constant.PATH_PREFIX_N directly before the given path,
 * adding or checking no separator. A null path yields the prefix followed by the text "null",
 * through Java string concatenation.
 */
package com.baidu.hi.utils;

import com.baidu.hi.common.Constant;

public class UrlPrefixer {

	public static String prependPrefix1(String path) {
		return Constant.PATH_PREFIX_1 + path;
	}
	
	public static String prependPrefix2(String path) {
		return Constant.PATH_PREFIX_2 + path;
	}
	
	public static String prependPrefix3(String path) {
		return Constant.PATH_PREFIX_3 + path;
	}
	
	public static String prependPrefix4(String path) {
		return Constant.PATH_PREFIX_4 + path;
	}

	public static String prependPrefix5(String path) {
		return Constant.PATH_PREFIX_5 + path;
	}
	
	public static String prependPrefix6(String path) {
		return Constant.PATH_PREFIX_6 + path;
	}

	public static String prependPrefix7(String path) {
		return Constant.PATH_PREFIX_7 + path;
	}

	public static String prependPrefix8(String path) {
		return Constant.PATH_PREFIX_8 + path;
	}
}

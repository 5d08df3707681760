/*
 * Empty marker interface that declares no methods at all.
 */
package com.baidu.hi.bean.parser;

public interface Parsable {
}

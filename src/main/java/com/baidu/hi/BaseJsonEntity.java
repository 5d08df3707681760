package com.baidu.hi;

/**
 * Base of the entities read from JSON.
 */
public class BaseJsonEntity {
}


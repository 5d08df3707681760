package com.baidu.hi;

/**
 * Base of the app's data entities.
 */
public class BaseEntity {
}


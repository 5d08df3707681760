package com.baidu.megapp.ma;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public abstract class MAService {
}

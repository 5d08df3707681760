package com.baidu.megapp.pm;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class MAPackageInfo {
}

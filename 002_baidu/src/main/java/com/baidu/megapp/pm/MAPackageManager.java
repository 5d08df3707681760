package com.baidu.megapp.pm;

/**
 * The installed plugin packages: their records, installing and removing them.
 */
public class MAPackageManager {
}

package com.baidu.megapp.pm;

/**
 * Told when a plugin package has been removed, with the removal's result code.
 */
public interface IPackageDeleteObserver {

    void packageDeleted(String packageName, int returnCode);
}

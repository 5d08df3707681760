package com.baidu.bpit.android.servicelocator;

/**
 * A component that the factory tells when its configuration has finished.
 */
public interface InitializingComponent {

    /**
     * Called once, after the factory has created and wired every component.
     */
    void didInit();
}

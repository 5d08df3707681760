package com.baidu.hi.kpswitch;

/**
 * A panel that stands in the place of the soft keyboard: it is hidden while the keyboard shows and
 * shown again when the keyboard leaves, if it was meant to be visible.
 */
public interface KPSwitchPanel {

    /**
     * @return whether the panel is showing on screen now
     */
    boolean isPanelShowing();

    /**
     * @return false once {@link #hidePanel()} was called, until the panel is asked to show again
     */
    boolean isVisible();

    /**
     * Shows the panel at once.
     */
    void showPanel();

    /**
     * Hides the panel at the next layout pass.
     */
    void hidePanel();
}

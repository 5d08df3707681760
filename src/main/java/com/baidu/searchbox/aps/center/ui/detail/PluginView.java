/*
 * Host view for a plugin's detail page. It forwards its window attach and detach events to a
 * PluginDetailController and exposes that controller's install callback. Until setController is
 * called, every forwarding method does nothing and getInstallCallback returns null.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;

public class PluginView extends LinearLayout {
    private PluginDetailController controller;

    public PluginView(Context context) {
        super(context);
    }

    public PluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PluginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PluginInstallCallback getInstallCallback() {
        return controller != null ? controller.getInstallCallback() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller != null) {
            controller.onViewAttached();
        }
    }

    /**
     * The controller is told before super runs, while the view is still attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (controller != null) {
            controller.onViewDetached();
        }
        super.onDetachedFromWindow();
    }

    public void setController(PluginDetailController controller) {
        this.controller = controller;
    }

}

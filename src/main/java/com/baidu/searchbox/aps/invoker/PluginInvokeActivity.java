/*
 * An abstract host activity that, on creation, builds a PluginInvokeActivityHelper and hands it an
 * adapter whose four callbacks route back into this activity's own methods. Subclasses supply
 * handleActionInHost and parseExtraInHost(Intent), and may override parseExtraInHost(Intent,
 * BaseExtra). Transition animations are switched off on new intents, on window attach and on
 * finish.
 */
package com.baidu.searchbox.aps.invoker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.searchbox.aps.invoker.helper.PluginInvokeActivityHelper;

public abstract class PluginInvokeActivity extends Activity {

    private PluginInvokeActivityHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each method uses PluginInvokeActivity.this because the adapter's methods share names
        // with the activity's; an unqualified call would resolve to the adapter's own method and
        // recurse forever.
        PluginInvokeActivityHelper.InvokeActivityInterface activityInterface = new PluginInvokeActivityHelper.InvokeActivityInterface() {
            @Override
            public boolean handleActionInHost(Intent intent, PluginInvokeActivityHelper.BaseExtra extra, Object[] extraObjects) {
                return PluginInvokeActivity.this.handleActionInHost(intent, extra, extraObjects);
            }

            @Override
            public Object[] parseExtraInHost(Intent intent) {
                return PluginInvokeActivity.this.parseExtraInHost(intent);
            }

            @Override
            public void parseExtraInHost(Intent intent, PluginInvokeActivityHelper.BaseExtra extra) {
                PluginInvokeActivity.this.parseExtraInHost(intent, extra);
            }

            @Override
            public void finish() {
                PluginInvokeActivity.this.finish();
            }
        };
        // mHelper stays null until onCreate runs, and a fresh helper is built on each onCreate.
        mHelper = new PluginInvokeActivityHelper(this, activityInterface);
        mHelper.onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing 0 for both the enter and exit animation resources means no transition animation
        // is played.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // This has to follow super.finish() so that it replaces the closing transition that finish
        // starts.
        overridePendingTransition(0, 0);
    }

    protected abstract boolean handleActionInHost(Intent intent, PluginInvokeActivityHelper.BaseExtra baseExtra, Object[] objArr);

    protected abstract Object[] parseExtraInHost(Intent intent);

    /**
     * The default does nothing, so subclasses that don't need a BaseExtra can leave it alone.
     */
    protected void parseExtraInHost(Intent intent, PluginInvokeActivityHelper.BaseExtra baseExtra) {}
}

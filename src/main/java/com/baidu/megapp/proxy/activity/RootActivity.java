package com.baidu.megapp.proxy.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.api.ILoadingViewCreator;
import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.ResultCallback;

import java.util.List;

/**
 * Host activity that starts a plugin's launch activity. ProxyEnvironment.enterProxy starts it for
 * a plugin that isn't loaded yet: it shows the plugin's loading view, takes over the intents
 * queued for the plugin in the process that started it (extra megapp_extra_target_intents),
 * installs the plugin when needed, builds its environment, and then runs the queued intents (or
 * the redirect activity), and finishes.
 */
public class RootActivity extends com.baidu.megapp.proxy.activity.ActivityProxy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String packageName = getIntent().getStringExtra("megapp_extra_target_pacakgename");
        if (packageName == null) {
            finish();
            return;
        }
        ILoadingViewCreator creator = ProxyEnvironment.getLoadingViewCreator(packageName);
        if (creator != null) {
            setContentView(creator.createLoadingView(this));
        }
        String intents = getIntent().getStringExtra("megapp_extra_target_intents");
        if (intents != null) {
            List<Intent> list = ProxyEnvironment.deserializeIntents(intents);
            if (!list.isEmpty()) {
                ProxyEnvironment.putCacheIntents(packageName, list);
            }
        }
        final Intent target = new Intent(getIntent());
        target.setClassName(packageName, getIntent().getStringExtra("megapp_extra_target_redirect_activity"));

        MAPackageManager.getInstance(getApplicationContext()).packageAction(packageName, new IInstallCallBack() {
            @Override
            public void onPacakgeInstalled(String pkgName) {
                ProxyEnvironment.initTarget(getApplicationContext(), pkgName, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String name) {
                        if (success) {
                            ProxyEnvironment.launchIntent(RootActivity.this, target);
                        } else {
                            ProxyEnvironment.removeCacheIntents(RootActivity.this, name);
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onPackageInstallFail(String pkgName, String failReason, String extraInfo) {
                ProxyEnvironment.removeCacheIntents(RootActivity.this, pkgName);
                finish();
            }
        });
    }
}

// Stand-in for com.hpplay.hpcastsdk.module.mirror.ScreenShareSession, of the screen-cast SDK: the
// screen-capture permission and projection of one cast, through android.media.projection.
package com.hpplay.hpcastsdk.module.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

public class ScreenShareSession {
    private Context context;
    private HappyCastDevice device;
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;

    public static ScreenShareSession createInstance() {
        return new ScreenShareSession();
    }

    public void init(Context context, HappyCastDevice device) {
        this.context = context;
        this.device = device;
        this.projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    /** Takes the projection that the user allowed (RESULT_OK); nothing otherwise. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && projectionManager != null) {
            projection = projectionManager.getMediaProjection(resultCode, data);
        }
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public HappyCastDevice getDevice() {
        return device;
    }

    public void release() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}

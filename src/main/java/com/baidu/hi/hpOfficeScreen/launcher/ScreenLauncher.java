package com.baidu.hi.hpOfficeScreen.launcher;

import android.content.Context;

import com.baidu.hi.hpOfficeScreen.cast.CastManager;

/**
 * Asks for the screen-capture permission: starts the cast service, which shows the system's
 * capture dialog from the given activity. The answer comes back through onActivityResult and
 * CastManager.startScreenShareResult.
 */
public class ScreenLauncher {

    public boolean launch(Context context) {
        return CastManager.getInstance().startService(context);
    }
}

/*
 * Broadcast receiver that accepts any broadcast and does nothing with it.
 */
package com.baidu.hi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GalaxyProvider extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {}
}

package com.baidu.hi.apssdk;

import android.app.Service;

/**
 * Base of a plugin's services; a subclass gives onBind and its own lifecycle.
 */
public abstract class BaseService extends Service {
}

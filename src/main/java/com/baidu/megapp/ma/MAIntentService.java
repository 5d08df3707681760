package com.baidu.megapp.ma;

/**
 * Base of a plugin's intent services, run inside a host proxy service.
 */
public abstract class MAIntentService {
}

package com.baidu.megapp.ma;

/**
 * Base of a plugin's services, run inside a host proxy service.
 */
public abstract class MAService {
}

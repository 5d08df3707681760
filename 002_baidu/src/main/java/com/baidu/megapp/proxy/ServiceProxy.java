package com.baidu.megapp.proxy;

/**
 * Host service that runs a plugin's service.
 */
public class ServiceProxy extends android.app.Service {
}

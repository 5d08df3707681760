package com.baidu.megapp.api;

/**
 * Loads a plugin and starts its components, or hands out its class loader and context.
 */
public class TargetActivator {
}

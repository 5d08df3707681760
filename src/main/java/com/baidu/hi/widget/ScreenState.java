/*
 * Holds static screen height, width, density and a default width, each starting at zero.
 */
package com.baidu.hi.widget;

class ScreenState {
    
    // 屏幕高度
    private static int screenHeight = 0;
    
    // 屏幕宽度
    private static int screenWidth = 0;
    
    private static float density = 0;
    
    public static int defaultWidth = 0;

}

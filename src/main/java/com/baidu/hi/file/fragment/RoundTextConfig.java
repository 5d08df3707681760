/*
 * Declares the label text, corner radius and stroke color of a rounded label.
 */
package com.baidu.hi.file.fragment;

interface RoundTextConfig {

    String getLabel();

    int getCornerRadius();

    int getStrokeColor();

}

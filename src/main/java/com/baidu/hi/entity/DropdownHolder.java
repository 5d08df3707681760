/*
 * Bundles what a dropdown needs: the anchor view and resId, fixed at construction, plus labels,
 * icons, offsets and a click listener, which are assigned directly as public fields afterwards.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

public class DropdownHolder {
	public final View anchorView;
	public final int resId;
	public Context context;
	public String[] labels;	//文字项标题
	public Integer[] icons; //图标
	public int offsetX;		//水平偏移
	public int offsetY;		//垂直偏移
	public AdapterView.OnItemClickListener itemClickListener;
	
	public DropdownHolder(View view, int resId, Context context){
		this.anchorView = view;
		this.resId = resId;
		this.context = context;
	}
}

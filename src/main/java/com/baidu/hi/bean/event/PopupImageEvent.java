/*
 * Event object that carries a Bitmap and a file path as two independent values, each set and read
 * back without any checks.
 */
package com.baidu.hi.bean.event;

import android.graphics.Bitmap;

import com.baidu.hi.BaseEvent;

public class PopupImageEvent extends BaseEvent {
	private Bitmap bitmap;
	private String filePath;

	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}
	
	public String getFilePath(){
		return filePath;
	}
}

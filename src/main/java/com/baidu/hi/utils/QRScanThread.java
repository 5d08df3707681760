/*
 * Decodes a QR code on its own thread. run passes a bitmap info, a file path or a bitmap, checked
 * in that order, to QrCodeLogic with this object as the callback. onResult expands the decoded
 * text through ShortUrlLogic and posts the entity to the handler as Message.obj. The no-argument
 * constructor sets nothing, so run then decodes nothing and sends no message.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.openapis.caller.QrScanBitmapResult;
import com.baidu.hi.openapis.entity.OpenApiEntity;

/**
 * 二维码扫描线程
 */
public class QRScanThread extends Thread implements QrScanBitmapResult {

	/**
	 * PATH
	 */
	private String path;

	/**
	 * BITMAPINFO
	 */
	private BitmapInfo bitmapInfo;

	/**
	 * HANDLER
	 */
	private Handler handler;

	/**
	 * BITMAP
	 */
	private Bitmap bitmap;

	@Override
	public void onResult(OpenApiEntity entity) {
		// With no handler or no entity, the result is dropped and the caller receives no message.
		if (handler != null && entity != null) {
			ShortUrlLogic.expandUrl(entity.displayResult,
					new ShortUrlLogic.LongUrlCallback() {
						@Override
						public void onLongUrl(ShortUrlLogic.Result result,
								String longUrl) {
							// The expanded URL replaces displayResult whatever the Result reports.
							entity.displayResult = longUrl;
							sendResult(entity);
						}
					});

		}
	}

	/**
	 * Relies on a non-null handler, which onResult checks before calling this method.
	 */
	void sendResult (OpenApiEntity entity) {
		Message msg = new Message();
		msg.obj = entity;
		handler.sendMessage(msg);
		LogUtil.d("QRScanThread", "QRScanThread end" + entity);
	}

	@Override
	public void run() {
		long start_time = System.currentTimeMillis(); //开始时间
		if (bitmapInfo != null) {
			QrCodeLogic.getInstance().decodeQrFromInfo(bitmapInfo, this);
		} else if (path != null) {
			QrCodeLogic.getInstance().decodeQrFromPath(path, this);
		}
		else if (bitmap != null) {
			QrCodeLogic.getInstance().decodeQrFromBitmap(bitmap, this);
		}

		long end_time = System.currentTimeMillis(); //程序结束时间
		LogUtil.d("QRScanThread", "execute time->" + (end_time - start_time) + " ms");

	}

	/**
	 * 从本地路径获取二维码信息
	 * 
	 * @param handler
	 * @param path
	 */
	public QRScanThread(Handler handler, String path) {
		this.handler = handler;
		this.path = path;
	}

	/**
	 * 从bitmap获取二维码信息
	 * 
	 * @param handler
	 * @param bitmap
	 */
	public QRScanThread(Handler handler, Bitmap bitmap) {
		this.handler = handler;
		this.bitmap = bitmap;
	}

	public QRScanThread() {
	}

}

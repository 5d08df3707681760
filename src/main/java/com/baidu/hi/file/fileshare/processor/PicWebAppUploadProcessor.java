/*
 * Uploads a picture for the web app by sending the wrapped loader with retries and returning a
 * PicWebAppUploadResponse. Every failure path returns a response built from null text and sets no
 * code here, so a timeout and a bad status look the same to the caller.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.response.PicWebAppUploadResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.PicWebAppUploadLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * WebApp图片上传Processor
 * 
 */
public class PicWebAppUploadProcessor extends AbstractHttpProcessor {
	private final PicWebAppUploadLoader loader;

	public PicWebAppUploadProcessor(final PicWebAppUploadLoader createLoader) {
		this.loader = createLoader;
	}

	@Override
	protected Object doExecute() {
		return uploadPic();
	}

	@Override
	public String getKey() {
		return "PicWebAppUploadProcessor";
	}

	protected PicWebAppUploadResponse uploadPic() {

		// 设置回调
		this.loader.setLoaderListener(new FileShareCallback() {
			@Override
			public void onSuccess(int responseCode, HttpHeader[] httpHeaders,
					String responseText) {
				onResponse(responseCode, httpHeaders, responseText);
			}

			@Override
			public void onFailure(int errorCode, HttpHeader[] httpHeaders,
					String responseData) {
				onResponse(errorCode, httpHeaders, responseData);
			}

		});

		// 带重试机制发送请求
		boolean success = sendWithRetry(this.loader);

		// The failure is not given its own code here, unlike the signature processors.
		if (!success) {
			return new PicWebAppUploadResponse(
					null);
		}

		// Only HTTP 200 with a non-empty body is parsed.
		if (getHttpCode() == 200 && getResponseText() != null
				&& getResponseText().length() > 0) {
			return new PicWebAppUploadResponse(
					getResponseText());
		} else {
			return new PicWebAppUploadResponse(
					null);
		}
	}
}

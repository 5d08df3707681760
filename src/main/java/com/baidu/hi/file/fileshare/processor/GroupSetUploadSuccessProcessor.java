/*
 * Notifies the server that a group file upload has finished, sending the wrapped loader with
 * retries and wrapping the reply in a GroupSetUploadSuccessResponse. Both callbacks pass their
 * result to onResponse, and the stored code and body are read only after sendWithRetry reports a
 * reply. A failed attempt gives a response built from null text, with code SEND_TIMEOUT or
 * UNKNOWN.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.GroupSetUploadSuccessLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 通知群聊文件上传结束Processor
 * 
 */
public class GroupSetUploadSuccessProcessor extends AbstractHttpProcessor {

	private final GroupSetUploadSuccessLoader loader;

	public GroupSetUploadSuccessProcessor(
			final GroupSetUploadSuccessLoader createLoader) {
		this.loader = createLoader;
	}

	@Override
	protected Object doExecute() {
		return notifyUploadSuccess();
	}

	protected GroupSetUploadSuccessResponse notifyUploadSuccess() {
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

		// No reply within the retry budget, or an interrupt, gives SEND_TIMEOUT.
		if (!success) {
			GroupSetUploadSuccessResponse response = new GroupSetUploadSuccessResponse(
					null);
			response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
			return response;
		}

		// Only a 200 with a non-empty body is parsed. Every other reply is treated as UNKNOWN.
		if (getHttpCode() == 200 && getResponseText() != null
				&& getResponseText().length() > 0) {
			return new GroupSetUploadSuccessResponse(
					getResponseText());
		} else {
			GroupSetUploadSuccessResponse response = new GroupSetUploadSuccessResponse(
					null);
			response.code = FSHARE_RESP_CODE.UNKNOWN;
			return response;
		}
	}

	@Override
	public String getKey() {
		return "GroupSetUploadSuccessProcessor";
	}

	@Override
	protected void onCancel() {
		cancelLoader(loader);
	}
}

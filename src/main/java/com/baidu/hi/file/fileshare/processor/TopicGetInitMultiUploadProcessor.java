/*
 * Starts a multipart upload for a topic file. It sends the wrapped loader with retries and wraps
 * the reply in a TopicGetInitMultiuploadResponse. Both callbacks go to onResponse, and the stored
 * code and body decide between a parsed response and one built from null text with code
 * SEND_TIMEOUT or UNKNOWN. onCancel cancels the same loader by its URL.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.TopicGetInitMultiuploadResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicGetInitMultiUploadLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 频道文件初始化分段上传Processor
 * 
 */
public class TopicGetInitMultiUploadProcessor extends AbstractHttpProcessor {
	private final TopicGetInitMultiUploadLoader loader;

	public TopicGetInitMultiUploadProcessor(
			final TopicGetInitMultiUploadLoader createLoader) {
		this.loader = createLoader;
	}

	@Override
	protected Object doExecute() {
		return fetchTopicInitMultiUpload();
	}

	protected TopicGetInitMultiuploadResponse fetchTopicInitMultiUpload() {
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
			TopicGetInitMultiuploadResponse response = new TopicGetInitMultiuploadResponse(
					null);
			response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
			return response;
		}

		// There is no -1 case, so any non-200 or empty reply becomes UNKNOWN.
		if (getHttpCode() == 200 && getResponseText() != null
				&& getResponseText().length() > 0) {
			return new TopicGetInitMultiuploadResponse(
					getResponseText());
		} else {
			TopicGetInitMultiuploadResponse response = new TopicGetInitMultiuploadResponse(
					null);
			response.code = FSHARE_RESP_CODE.UNKNOWN;
			return response;
		}
	}

	@Override
	public String getKey() {
		return "TopicGetInitMultiUploadProcessor";
	}

	@Override
	protected void onCancel() {
		cancelLoader(loader);
	}
}

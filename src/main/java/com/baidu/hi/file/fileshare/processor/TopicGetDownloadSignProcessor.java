/*
 * Fetches a download signature for a topic file and wraps the reply in a
 * GroupGetDownloadSignResponse. The wrapped loader is sent through sendWithRetry, with both
 * callbacks feeding onResponse. The stored code and body then pick one of four outcomes: parsed
 * body, SEND_TIMEOUT, GET_NETWORK_ERROR or UNKNOWN.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.GroupGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.loader.FileShareCallback;
import com.baidu.hi.file.fileshare.loader.TopicGetDownloadSignLoader;
import com.baidu.hi.http.HttpHeader;

/**
 * 获取群文件下载签名Processor
 * 
 */
public class TopicGetDownloadSignProcessor extends AbstractHttpProcessor {
	private final TopicGetDownloadSignLoader loader;

	public TopicGetDownloadSignProcessor(
			final TopicGetDownloadSignLoader createLoader) {
		this.loader = createLoader;
	}

	@Override
	protected Object doExecute() {
		return fetchTopicDownloadSign();
	}

	protected GroupGetDownloadSignResponse fetchTopicDownloadSign() {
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

		// Exhausted retries or an interrupted wait become SEND_TIMEOUT.
		if (!success) {
			GroupGetDownloadSignResponse response = new GroupGetDownloadSignResponse(
					null);
			response.code = FSHARE_RESP_CODE.SEND_TIMEOUT;
			return response;
		}

		// Only 200 with non-empty text is parsed. 200 with empty text falls through to the -1
		// check, then to UNKNOWN.
		if (getHttpCode() == 200 && getResponseText() != null
				&& getResponseText().length() > 0) {
			return new GroupGetDownloadSignResponse(
					getResponseText());
		} else if (getHttpCode() == -1) {
			GroupGetDownloadSignResponse response = new GroupGetDownloadSignResponse(
					null);
			response.code = FSHARE_RESP_CODE.GET_NETWORK_ERROR;
			return response;
		} else {
			GroupGetDownloadSignResponse response = new GroupGetDownloadSignResponse(
					null);
			response.code = FSHARE_RESP_CODE.UNKNOWN;
			return response;
		}
	}

	@Override
	public String getKey() {
		return "TopicGetDownloadSignProcessor";
	}
}

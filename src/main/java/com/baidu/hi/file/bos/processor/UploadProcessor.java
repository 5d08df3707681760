/*
 * Sends a BOS upload request through the shared retry loop and wraps the result in a
 * PartEtagResponse. Loader callbacks store the reply through onResponse, after which the HTTP code
 * and headers decide the outcome. Unlike the part processors, only HTTP 200 counts as success
 * here.
 */
package com.baidu.hi.file.bos.processor;

import com.baidu.hi.file.bos.BOSNullPointerException;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.loader.LoaderListener;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadLoader;
import com.baidu.hi.file.bos.response.PartEtagResponse;
import com.baidu.hi.http.HttpHeader;

import java.net.HttpURLConnection;

public class UploadProcessor extends BaseProcessor {
	
	private final UploadLoader loader;

	@Override
	protected Object doExecute() {
		return doUpload();
	}
	
	ProgressListener progressListener;

	public UploadProcessor(UploadLoader loader) {
		super();
		this.loader = loader;
	}

	/**
	 * Throws BOSNullPointerException on null; the stored listener is handed to the loader when
	 * doUpload starts.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		if (progressListener == null) {
			throw new BOSNullPointerException("BOSUploadProcessor setProgressListener: BOSProgressListener is null.");
		}
		this.progressListener = progressListener;
	}

	protected PartEtagResponse doUpload() {
		loader.setProgressListener(progressListener);

		// Failure and success callbacks are treated alike, and the outcome is judged after
		// sendWithRetry returns.
		loader.setLoaderListener(new LoaderListener() {

			@Override
			public void onFailure(int code, HttpHeader[] headers, String response) {
				UploadProcessor.this.onResponse(code, headers, response);
			}

			@Override
			public void onSuccess(int code, HttpHeader[] headers, String response) {
				UploadProcessor.this.onResponse(code, headers, response);
			}
		});

		PartEtagResponse bosPartEtagResponse;
		// When the retry budget runs out without a reply, the result is SEND_TIMEOUT with code 0
		// and no data.
		if (!sendWithRetry(loader)) {
			bosPartEtagResponse = new PartEtagResponse(0, null, null);
			bosPartEtagResponse.responseCode = BOS_RESP_CODE.SEND_TIMEOUT;
		} else if (getHttpCode() != HttpURLConnection.HTTP_OK || getResponseHeaders() == null
				|| getResponseHeaders().length <= 0) {

			// A code of -1 means no reply was recorded; any other code, including 206, or a reply
			// without headers becomes UNKNOWN_ERROR.
			if (getHttpCode() == -1) {
				bosPartEtagResponse = new PartEtagResponse(0, null, null);
				bosPartEtagResponse.responseCode = BOS_RESP_CODE.GET_NETWORK_ERROR;
			} else {
				bosPartEtagResponse = new PartEtagResponse(0, null, null);
				bosPartEtagResponse.responseCode = BOS_RESP_CODE.UNKNOWN_ERROR;
			}
		} else {
			// A 200 reply with headers is passed on whole, with its headers and response text.
			bosPartEtagResponse = new PartEtagResponse(getHttpCode(), getResponseHeaders(), getResponseText());
		}

		return bosPartEtagResponse;
	}

	@Override
	public String getKey() {
		return "BOSUploadProcessor";
	}

	@Override
	protected void onCancel() {
		// Cancels the in-flight upload request through the loader's URL-based id.
		cancelLoader(loader);
		
	}
}

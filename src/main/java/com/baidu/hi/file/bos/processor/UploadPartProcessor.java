/*
 * Uploads one file part through the shared retry loop and wraps the reply in an EtagResponse.
 * Loader callbacks feed onResponse, and the recorded code and headers then choose among
 * SEND_TIMEOUT, GET_NETWORK_ERROR, UNKNOWN_ERROR or a full response. The response text is kept for
 * the successful case.
 */
package com.baidu.hi.file.bos.processor;

import com.baidu.hi.file.bos.BOSNullPointerException;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.loader.LoaderListener;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadPartLoader;
import com.baidu.hi.file.bos.response.EtagResponse;
import com.baidu.hi.http.HttpHeader;

import java.net.HttpURLConnection;

public class UploadPartProcessor extends BaseProcessor {

	ProgressListener progressListener;

	/**
	 * Null is refused with BOSNullPointerException; doUpload forwards whatever value the field
	 * holds to the loader.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		if (progressListener == null) {
			throw new BOSNullPointerException("BOSUploadPartProcessor setProgressListener: BOSProgressListener is null.");
		}
		this.progressListener = progressListener;
	}

	private final UploadPartLoader loader;
	@Override
	protected Object doExecute() {
		return doUpload();
	}
	
	public UploadPartProcessor(UploadPartLoader loader) {
		super();
		this.loader = loader;
	}

	protected EtagResponse doUpload() {
		loader.setProgressListener(progressListener);

		// Both callbacks record the reply the same way, so success depends only on the HTTP code
		// and headers checked after the send.
		loader.setLoaderListener(new LoaderListener() {

			@Override
			public void onFailure(int code, HttpHeader[] headers, String response) {
				UploadPartProcessor.this.onResponse(code, headers, response);
			}

			@Override
			public void onSuccess(int code, HttpHeader[] headers, String response) {
				UploadPartProcessor.this.onResponse(code, headers, response);
			}
		});

		EtagResponse bosEtagResponse;

		// Failed branches all use code 0 with null headers and text, distinguished only by
		// responseCode.
		if (!sendWithRetry(loader)) {
			bosEtagResponse = new EtagResponse(0, null, null);
			bosEtagResponse.responseCode = BOS_RESP_CODE.SEND_TIMEOUT;
		} else if ((getHttpCode() != HttpURLConnection.HTTP_OK && getHttpCode() != HttpURLConnection.HTTP_PARTIAL)
				|| getResponseHeaders() == null || getResponseHeaders().length <= 0) {

			// A code of -1 means no HTTP reply was recorded, giving GET_NETWORK_ERROR; any other
			// rejected reply becomes UNKNOWN_ERROR.
			if (getHttpCode() == -1) {
				bosEtagResponse = new EtagResponse(0, null, null);
				bosEtagResponse.responseCode = BOS_RESP_CODE.GET_NETWORK_ERROR;
			} else {
				bosEtagResponse = new EtagResponse(0, null, null);
				bosEtagResponse.responseCode = BOS_RESP_CODE.UNKNOWN_ERROR;
			}
		} else {
			// Both 200 and 206 are accepted here, as long as at least one response header is
			// present.
			bosEtagResponse = new EtagResponse(getHttpCode(), getResponseHeaders(), getResponseText());
		}

		return bosEtagResponse;
	}

	@Override
	public String getKey() {
		return "BOSUploadPartProcessor";
	}

	@Override
	protected void onCancel() {
		// Cancels the loader's running request, using the id rebuilt from its base and relative
		// URLs.
		cancelLoader(loader);

	}
}

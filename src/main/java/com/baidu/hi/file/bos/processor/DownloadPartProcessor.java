/*
 * Runs one BOS download request through the shared retry loop and turns the outcome into a
 * DataResponse. The loader's callbacks route into onResponse, which records the code, headers and
 * body used for the final mapping. A timeout becomes SEND_TIMEOUT, and a bad or headerless reply
 * becomes GET_NETWORK_ERROR or UNKNOWN_ERROR. Only a 200 or 206 reply with headers carries the raw
 * bytes.
 */
package com.baidu.hi.file.bos.processor;

import com.baidu.hi.file.bos.BOSNullPointerException;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.LoaderListener;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.http.HttpHeader;

import java.net.HttpURLConnection;

public class DownloadPartProcessor extends BaseProcessor {
	
	private final DownloadLoader loader;
	
	@Override
	protected Object doExecute() {
		return doDownload();
	}

	ProgressListener progressListener;

	/**
	 * Null listeners are rejected here with BOSNullPointerException, but doDownload passes on
	 * whatever value the field holds.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		if (progressListener == null) {
			throw new BOSNullPointerException("BOSDownloadPartProcessor setProgressListener: BOSProgressListener is null.");
		}
		this.progressListener = progressListener;
	}

	public DownloadPartProcessor(DownloadLoader loader) {
		super();
		this.loader = loader;
	}

	protected DataResponse doDownload() {

		loader.setProgressListener(progressListener);

		// Success and failure both go to onResponse, so the outcome is decided only from the
		// recorded HTTP code and headers below.
		loader.setLoaderListener(new LoaderListener() {

			@Override
			public void onFailure(int code, HttpHeader[] headers, String response) {
				DownloadPartProcessor.this.onResponse(code, headers, response);
			}

			@Override
			public void onSuccess(int code, HttpHeader[] headers, String response) {
				DownloadPartProcessor.this.onResponse(code, headers, response);
			}
		});

		DataResponse bosDataResponse;

		// Every error branch builds a DataResponse with code 0 and no data, and its kind is
		// carried only in responseCode.
		if (!sendWithRetry(loader)) {
			bosDataResponse = new DataResponse(0, null, null);
			bosDataResponse.responseCode = BOS_RESP_CODE.SEND_TIMEOUT;
		} else if ((getHttpCode() != HttpURLConnection.HTTP_OK && getHttpCode() != HttpURLConnection.HTTP_PARTIAL)
				|| getResponseHeaders() == null || getResponseHeaders().length <= 0) {

			// An HTTP code of -1 is read as no reply from the network, and any other non-200/206
			// code, or an empty header set, becomes UNKNOWN_ERROR.
			if (getHttpCode() == -1) {
				bosDataResponse = new DataResponse(0, null, null);
				bosDataResponse.responseCode = BOS_RESP_CODE.GET_NETWORK_ERROR;
			} else {
				bosDataResponse = new DataResponse(0, null, null);
				bosDataResponse.responseCode = BOS_RESP_CODE.UNKNOWN_ERROR;
			}
		} else {
			// Success keeps the raw body bytes rather than text, since the payload is file data.
			bosDataResponse = new DataResponse(getHttpCode(), getResponseHeaders(), getResponseBytes());
		}

		return bosDataResponse;
	}

	@Override
	public String getKey() {
		return "BOSDownloadPartProcessor";
	}

	@Override
	protected void onCancel() {
		// Cancelling the task cancels the loader's in-flight request by its URL id.
		cancelLoader(loader);
		
	} 
}

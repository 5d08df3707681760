/*
 * Sets up the PUT for one part of a multipart upload. The part number and upload id go into the
 * query string. The headers match UploadLoader except that Host always comes from EndpointConfig.
 * The bytes sent are partSize bytes of the file starting at partStart.
 */
package com.baidu.hi.file.bos.loader;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.file.bos.BOSNullPointerException;
import com.baidu.hi.file.bos.BOS_HEADER_TYPE;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.util.HttpDateUtil;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.ServerTimeLogic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPartLoader extends BaseLoader {

    /**
     * Kept only for toString.
     */
    private final File file;

    public UploadPartLoader(File file,
                            String baseUrl,
                            String uploadId,
                            long partNumber,
                            long partSize,
                            long partStart,
                            String partMd5,
                            String partAuth) {
        super();
        this.file = file;
        setBaseUrl(baseUrl);
        // partNumber 2 with uploadId U gives ?partNumber=2&uploadId=U, which load appends to
        // baseUrl; the id is inserted without URL encoding.
        setRelativeUrl("?partNumber=" + partNumber + "&uploadId=" + uploadId);

        // Each part is sent as raw bytes with a PUT, like a whole-file upload.
        setMethodType(BOS_METHOD_TYPE.PUT);
        setContentType("application/octet-stream");

        List<HttpHeader> headerList = new ArrayList<>();
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.HOST.getName(), EndpointConfig.getHost()));
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.DATE.getName(), HttpDateUtil.toHttpDate(ServerTimeLogic.getInstance().getServerTime())));

        if (partAuth == null || partAuth.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: partAuth is null.");
        }
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.AUTHORIZATION.getName(), partAuth));

        if (partMd5 == null || partMd5.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: partMd5 is null.");
        }
        // The MD5 is sent as given; nothing here hashes the part.
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.CONTENT_MD5.getName(), partMd5));

        if (AccountUtil.getInstance().getNowUser() != null) {
            if (HiApplication.context == null) {
                throw new BOSNullPointerException(this.getLoaderName() + " Construtor: context is null.");
            }
            // The device id is sent only while a user is logged in.
            headerList.add(new HttpHeader(BOS_HEADER_TYPE.X_BCE_REQUEST_ID.getName(), PreferenceUtil.getDeviceId()));
        }

        HttpHeader[] headers = new HttpHeader[headerList.size()];
        headerList.toArray(headers);
        setHeaders(headers);

        if (file == null || !file.exists()) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: file is null.");
        }
        // Zero is rejected here; a negative size is rejected later by setInputStream.
        if (partSize == 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: partSize is zero.");
        }
        // This check is needed because setInputStream stores the start without checking it.
        if (partStart < 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: partStart is lower than zero.");
        }
        // partStart 8388608 with partSize 4194304 sends bytes 8388608 to 12582911.
        setInputStream(file.getAbsolutePath(), partStart, partSize);
    }

    @Override
    public String getLoaderName() {
        return "BOSUploadPartLoader";
    }

    @Override
    public String toString() {
        return "BOSUploadPartLoader{file=" + file + "} " + super.toString();
    }
}

/*
 * Sets up one PUT that sends the first partLength bytes of a local file as a single object. The
 * constructor adds Host, Date, Authorization and Content-MD5 headers, plus a request-id header for
 * a logged-in user. It then checks the file and length and hands the byte range to BaseLoader.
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

public class UploadLoader extends BaseLoader {

    /**
     * Kept only for toString.
     */
    private final File file;

    /**
     * @param file 需要上传的文件
     * @param baseUrl 根链接
     * @param partLength 此次上传的字节流长度
     * @param partMd5 MD5
     * @param auth authorization
     */
    public UploadLoader(File file,
                        String baseUrl,
                        long partLength,
                        String partMd5,
                        String auth) {
        // Uses the configured endpoint host as the Host header.
        this(file, baseUrl, partLength, partMd5, auth, EndpointConfig.getHost());
    }

    /**
     * Lets the caller choose the Host header value instead of the configured endpoint.
     */
    public UploadLoader(File file,
                        String baseUrl,
                        long partLength,
                        String partMd5,
                        String auth,
                        String host) {
        super();
        this.file = file;
        setBaseUrl(baseUrl);

        setMethodType(BOS_METHOD_TYPE.PUT);

        setContentType("application/octet-stream");

        List<HttpHeader> headerList = new ArrayList<>();
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.HOST.getName(), host));
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.DATE.getName(), HttpDateUtil.toHttpDate(ServerTimeLogic.getInstance().getServerTime())));

        if (auth == null || auth.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: auth is null.");
        }
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.AUTHORIZATION.getName(), auth));

        if (partMd5 == null || partMd5.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: fileMd5 is null.");
        }
        // partMd5 is sent exactly as given; nothing here hashes the file.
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

        // The file is checked after the headers are built, and only at construction time.
        if (file == null || !file.exists()) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: file is null.");
        }

        // Only zero is rejected here; a negative length passes this check and is then rejected by
        // setInputStream.
        if (partLength == 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: fileLength is zero.");
        }
        // The offset is always 0, so partLength 4096 sends bytes 0 to 4095 however large the file
        // is.
        setInputStream(file.getAbsolutePath(), 0, partLength);
    }

    @Override
    public String getLoaderName() {
        return "BOSUploadLoader";
    }

    @Override
    public String toString() {
        return "BOSUploadLoader{file=" + file + "} " + super.toString();
    }
}

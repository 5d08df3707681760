/*
 * Sets up a GET that saves a remote object, or one byte range of it, to a local path. The
 * constructor adds Host, Date and Authorization headers, plus a Range header when a part is given
 * and a request id when a user is logged in. It then splits filePath into folder and name for
 * BaseLoader.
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
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadLoader extends BaseLoader {

    /**
     *
     * @param filePath      下载的存储路径filePath
     * @param baseUrl 文件链接
     * @param partStart     文件片起始位置
     * @param partLength    文件片长度
     * @param partAuth 分段authorization
     */
    public DownloadLoader(String filePath,
                          String baseUrl,
                          long partStart,
                          long partLength,
                          String partAuth) {
        super();
        setBaseUrl(baseUrl);

        setMethodType(BOS_METHOD_TYPE.GET);

        List<HttpHeader> headerList = new ArrayList<>();
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.HOST.getName(), EndpointConfig.getHost()));
        // The date comes from server time, not the device clock.
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.DATE.getName(), HttpDateUtil.toHttpDate(ServerTimeLogic.getInstance().getServerTime())));

        if (partAuth == null || partAuth.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " Construtor: partAuth is null.");
        }
        headerList.add(new HttpHeader(BOS_HEADER_TYPE.AUTHORIZATION.getName(), partAuth));

        if ((partStart != -1) && (partLength > 0)) {
            // The end byte is inclusive: partStart 1048576 with partLength 524288 gives
            // bytes=1048576-1572863, and the file offset becomes 1048576.
            String range = "bytes=" + partStart + "-" + (partStart + partLength - 1);
            headerList.add(new HttpHeader(BOS_HEADER_TYPE.RANGE.getName(), range));
            downloadOffset = partStart;
        } else {
            // With partStart -1 or no positive length, the whole object is fetched and the offset
            // stays 0.
            LogUtil.e("BOSDownloadLoader", " Construtor: range is null");
        }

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

        File file = new File(filePath);
        // A bare file name has no parent, so setDestFile throws for it.
        setDestFile(file.getParent(), file.getName());

    }

    @Override
    public String getLoaderName() {
        return "BOSDownloadLoader";
    }

    @Override
    public String toString() {
        return "BOSDownloadLoader{} " + super.toString();
    }

}

package com.baidu.hi.file.fileshare;

public enum FSHARE_RESP_CODE {
    OK(0),
    FAST_UPLOAD(1),//秒传
    FILE_EXIST(30005),//文件已存在
    EXCEED_QUOTA(30003),//分享配额不足
    BDUSS_EXPIRE(30001),//bduss过期
    BDUSS_ERROR(10000),//bduss错误
    PARAM_ERROR(10001),//参数错误
    FNAME_ERROR(10002),//文件名错误
    FTYPE_ERROR(10003),//文件类型错误
    NO_PERMI(10004),//对操作对象没有权限
    NO_SPACE(10005),//磁盘空间不足
    AUTH_FAIL(10006),//认证失败
    FILE_NOEXIST(10007),//文件不存在
    DOUBLE_FILE_NOEXIST(30015),//双文件异常
    SERVER_ERROR(10008),//服务器错误
    THUMB_NOEXIST(10009),//缩略图不存在
    ERROR(100010),//未识别的返回码也解析为此值
    SHARE_EXPIRATION(30024),//分享过期
    SEND_TIMEOUT(20001),    //请求超时
    GET_NETWORK_ERROR(20002),   //网络错误
    UNKNOWN(20003);   //未知错误

    final int code;

    FSHARE_RESP_CODE(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Never returns null. All codes are distinct, so declaration order doesn't change the match. A
     * reply carrying 100010 and an unlisted code both give ERROR.
     */
    public static FSHARE_RESP_CODE parse(int code) {
        for (FSHARE_RESP_CODE s : FSHARE_RESP_CODE.values()) {
            if(s.getCode() == code ) {
                return s;
            }
        }
        return ERROR;
    }
}

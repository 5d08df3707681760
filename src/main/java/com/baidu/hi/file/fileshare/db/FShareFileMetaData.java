/*
 * Each constant pairs a numeric code with a column name of the local table named by TABLE_NAME.
 * The codes run from 0 to 22 in declaration order, so for every constant as declared the code
 * equals ordinal(). Reordering or inserting constants without renumbering breaks that match.
 */
package com.baidu.hi.file.fileshare.db;

/**
 * 生成db table 的meta数据
 */
public enum FShareFileMetaData {
    /**
     * 编号
     */
    FILE_DB_ID(0, "dbId"),
    /**
     * 文件id
     */
    FILE_ID(1, "fid"),
    /**
     * 目标id
     */
    TARGET_ID(2, "target_id"),
    /**
     * 目标类型
     */
    TARGET_TYPE(3, "target_type"),
    /**
     * 文件名
     */
    FILE_NAME(4, "file_name"),
    /**
     * 本地路径
     */
    FILE_PATH(5, "file_path"),

    /**
     * 文件唯一标识
     */
    FILE_MD5(6, "file_md5"),
    /**
     * 文件唯一标识
     */
    FILE_BMD5(7,"file_bmd5"),
    /**
     * 文件字节数
     */
    FILE_LENGTH(8, "file_length"),
    /**
     * 文件状态
     */
    FILE_STATUS(9, "file_status"),
    /**
     * 文件加载类型
     */
    FILE_LOAD_TYPE(10, "file_load_type"),
    /**
     * 文件类型
     */
    FILE_TYPE(11, "file_type"),
    /**
     * bucket名称
     */
    BUCKET_NAME(12, "bucket_name"),
    /**
     * object名称
     */
    OBJECT_NAME(13, "object_name"),
    /**
     * 上传者id
     */
    UPLOADER_UID(14, "uploader_uid"),
    /**
     * 上传者id
     */
    UPLOADER_BAIDUID(15, "uploader_baiduid"),
    /**
     * 上传时间
     */
    UPLOAD_TIME(16, "upload_time"),
    /**
     * 更新时间
     */
    UPDATE_TIME(17, "update_time"),
    /**
     * 来源
     */
    FROM_SRC(18, "from_src"),
    /**
     * 来源
     */
    FROM_TYPE(19, "from_type"),
    /**
     * 文件下载次数
     */
    DOWNLOAD_TIMES(20, "download_times"),
    /**
     * 文件上传id
     */
    UPLOAD_ID(21, "upload_id"),
    /**
     * url
     */
    URL(22, "url");

    /**
     * Position of the column, set once in the constructor; no two constants share a value as
     * declared.
     */
    private final int code;
    /**
     * Column name string, which differs in form from the constant name; for example FILE_ID has
     * name "fid" and FILE_DB_ID has "dbId".
     */
    private final String name;
    /**
     * Name of the table these columns belong to, held once for all constants rather than per
     * constant.
     */
    public static final String TABLE_NAME = "bosfile";

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }


    FShareFileMetaData(int code, String name) {
        this.code = code;
        this.name = name;
    }
}

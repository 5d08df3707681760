/*
 * Holds three enums that turn raw wire values of the list commands into typed constants: status
 * codes carried by replies, list type strings used in list_type attributes, and the reply mode.
 * Each enum keeps its wire value in a final field and has a static parse that scans values() in
 * declaration order and stops at the first match. StatusCode.parse falls back to
 * USER_LIST_RESULT_UNKNOWN when no code matches. ListType.parse and Mode.parse return null
 * instead, so their callers must handle null.
 */
package com.baidu.hi.cloud.command;

/**
 * 家库消息命令
 */
public class Command {

    /**
     * 家库返回状态码
     */
    public enum StatusCode {
        /**
         * 未知错误
         */
        USER_LIST_RESULT_UNKNOWN(0),
        /**
         * 操作成功
         */
        USER_LIST_RESULT_SUCCESS(200),
        /**
         * 有更多记录需要继续同步
         */
        USER_LIST_RESULT_EXIST_MORE(210),
        /**
         * 服务端通用错误
         */
        USER_LIST_RESULT_HI_SERVER_ERROR(500),
        /**
         * 服务端redis错误
         */
        USER_LIST_RESULT_REDIS_ERROR(501),
        /**
         * 服务端服务器繁忙
         */
        USER_LIST_RESULT_SERVER_BUSY(502),
        /**
         * 服务端redis数据异常
         */
        USER_LIST_RESULT_REDIS_DB_ERROR(503),
        /**
         * 客户端解析请求错误
         */
        USER_LIST_RESULT_CLIENT_PARSE_ERROR(400),
        /**
         * 请求的记录已存在
         */
        USER_LIST_RESULT_ALREADY_EXIST(401),
        /**
         * 无效的标志(local_flag不存在)
         */
        USER_LIST_RESULT_INVALID_FLAG(402),
        /**
         * 无效的list类型
         */
        USER_LIST_RESULT_INVALID_LIST_TYPE(403),
        /**
         * 无效的插入位置
         */
        USER_LIST_RESULT_INVALID_INSERT_POS(404),
        /**
         * 无效的unique_id
         */
        USER_LIST_RESULT_INVALID_UNIQUE_ID(405),
        /**
         * item数量过多
         */
        USER_LIST_RESULT_ITEM_TOO_MORE(406),
        /**
         * 无效的服务器记录id
         */
        USER_LIST_RESULT_INVALID_ITEM_ID(407),
        /**
         * 无效的顺序列表
         */
        USER_LIST_RESULT_INVALID_SEQUENCE(408),
        /**
         * 无效的批量数量
         */
        USER_LIST_RESULT_INVALID_BATCH_COUNT(409);

        /**
         * 错误码
         */
        private final int value;

        /**
         * 构造函数
         *
         * @param code 错误码
         */
        StatusCode(int code) {
            this.value = code;
        }

        /**
         * @return 返回错误码
         */
        public int getValue() {
            return value;
        }

        /**
         * 将int值转换为对应的错误码枚举
         *
         * @param code 返回的响应码
         * @return 错误码枚举
         */
        public static StatusCode parse(int code) {
            // Default for any code that no constant carries, e.g. parse(999) returns
            // USER_LIST_RESULT_UNKNOWN; parse(0) returns the same constant, but by a real match
            // rather than this default.
            StatusCode result = USER_LIST_RESULT_UNKNOWN;

            // Every constant is checked, so the 400-range codes declared after the 500-range ones
            // are still found; values are distinct, so at most one matches, e.g. parse(210) stops
            // at USER_LIST_RESULT_EXIST_MORE on the third step.
            for (StatusCode statusCode : StatusCode.values()) {
                if (statusCode.getValue() == code) {
                    result = statusCode;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * 请求类型对应的list-type值
     */
    public enum ListType {
        /**
         * 表情蛋子
         */
        EGG("1"),
        /**
         * 贴纸
         */
        STICKER("2"),
        /**
         * 关注的人
         */
        FOLLOW_PERSON("4"),
        /**
         * 关注的群组
         */
        @Deprecated
        FOLLOW_GROUP("5"),
        /**
         * 关注的话题
         */
        @Deprecated
        FOLLOW_TOPIC("6"),
        /**
         * 屏蔽的群组
         */
        UN_FOLLOW_GROUP("7"),
        /**
         * 屏蔽的话题
         */
        UN_FOLLOW_TOPIC("8"),
        /**
         * 通讯录数据
         */
        PHONE_CONTACT("9"),
        /**
         * VOIP记录已读时间
         */
        VOIP_RECORD_READ_TIME("10");

        /**
         * 类型名称
         */
        private final String type;

        /**
         * 构造函数
         *
         * @param t 类型
         */
        ListType(String t) {
            this.type = t;
        }

        /**
         * @return 返回类型名称
         */
        public String getType() {
            return type;
        }

        /**
         * 将String值转换为对应的类型枚举
         *
         * @param type 类型名称
         * @return 类型枚举
         */
        public static ListType parse(String type) {
            // Stays null when nothing matches, including for a null argument, because equals on a
            // non-null type string returns false for null.
            ListType result = null;

            for (ListType t : ListType.values()) {
                // The comparison is exact and case-sensitive on the string form, so "04" or " 4"
                // give null rather than FOLLOW_PERSON; deprecated constants still match.
                if (t.getType().equals(type)) {
                    result = t;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * 响应类型枚举
     */
    public enum Mode {
        /**
         * 变更记录
         */
        change("change"),
        /**
         * 返回列表
         */
        list("list");

        /**
         * 类型名称
         */
        private final String value;

        /**
         * 构造函数
         *
         * @param v mode值
         */
        Mode(String v) {
            this.value = v;
        }

        /**
         * @return 返回类型名称
         */
        public String getMode() {
            return value;
        }

        /**
         * 将String值转换为对应的类型枚举
         *
         * @param mode 类型名称
         * @return 类型枚举
         */
        public static Mode parse(String mode) {
            // As in ListType.parse, an unmatched or null mode gives null, and ListSyncResponse
            // stores that result directly in its mode field.
            Mode result = null;

            for (Mode m : Mode.values()) {
                // Only the exact lowercase strings "change" and "list" match; "LIST" gives null.
                if (m.getMode().equals(mode)) {
                    result = m;
                    break;
                }
            }

            return result;
        }
    }
}

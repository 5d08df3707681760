/*
 * Builds one app-center business log entry: each constructor stores the operation code and the
 * fields that operation reads, then calls prepare(). prepare() writes the action "business_report"
 * into the inherited headObject. It then puts a report_key chosen by the operation code, plus a
 * "param" object, into the inherited bodyObject. Operation 2 needs a non-null appEntity, or the
 * constructor throws IllegalArgumentException. An unlisted code still gets an empty "param" but no
 * report_key.
 */
package com.baidu.hi.eapp.logreport;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.LocalLog;

/**
 * 应用中心上报日志类
 */
public class EappReport extends LocalLog {

    /**
     * 应用的信息
     */
    private EappEntity appEntity;

    /**
     * 进入公共应用列表时间
     */
    private long entryTime;

    /**
     * 入口：0， 表示标签上的应用的展示列表； 1， 表示左滑新打开的大列表；
     * 2，表示 右滑新打开的大列表；
     * 3表示： 通过 安全通知点击进入应用详情
     */
    private int type;

    /**
     * 进入应用详情的入口:1, 在应用中心；2，在标签：链接进入
     */
    private int entry;

    /**
     *操作类型
     */
    private final int operation;

    /**
     * 搜索应用的入口，0:通讯录标签内;1.应用中心标签内
     */
    private int searchEntry;

    /**
     * 关键字
     */
    private String keyword;

    /**
     * 搜索点击位置
     */
    private int searchPosition;

    /**
     * 应用中心标签进入
     * @param operation operation
     */
    public EappReport(int operation) {
        // operation is final and must be set before prepare(), because prepare() switches on it.
        this.operation = operation;
        // The body is built here at construction, so no later change to the object's fields
        // reaches the report.
        prepare();
    }

    /**
     * 应用详情的被点击埋点
     * @param operation 操作类型
     * @param appEntity appEntity应用信息
     * @param entryTime 进入公共应用列表时间
     * @param type 入口：0， 表示标签上的应用的展示列表； 1， 表示左滑新打开的大列表；
     *             2，表示 右滑新打开的大列表；
     *             3表示： 通过 安全通知点击进入应用详情
     * @param entry  进入应用详情的入口:1, 在应用中心；2，在标签：链接进入
     */
    public EappReport(int operation, EappEntity appEntity, long entryTime, int type, int entry) {
        this.operation = operation;
        this.appEntity = appEntity;
        this.entryTime = entryTime;
        this.type = type;
        this.entry = entry;
        // Every field that case 2 reads is assigned before prepare() runs; moving this call up
        // would report zeros and a null appEntity.
        prepare();
    }

    /**
     * 搜索页面
     * @param operation operation
     * @param keyword keyword
     */
    public EappReport(int operation, String keyword) {
        this.operation = operation;
        // keyword is read only by operations 9 and 10; with any other constructor it stays null.
        this.keyword = keyword;
        prepare();
    }

    /**
     * 搜索入口
     * @param operation  operation
     * @param searchEntry searchEntry 搜索入口
     */
    public EappReport(int operation, int searchEntry) {
        this.operation = operation;
        // searchEntry is read only by operation 8, for example new EappReport(8, 2) gives param
        // entry 2.
        this.searchEntry = searchEntry;
        prepare();
    }

    /**
     * 搜索结果
     * @param operation operation
     * @param searchPosition searchPosition 搜索点击位置
     * @param hide hide 无用仅仅是为了区分开
     */
    public EappReport(int operation, int searchPosition, boolean hide) {
        this.operation = operation;
        // searchPosition is read only by operation 11; hide is never read and only makes this
        // overload differ from (int, int).
        this.searchPosition = searchPosition;
        prepare();
    }

    /**
     * Fills the body from the current fields; the param object p is filled per case and attached
     * at the end, whatever the case.
     */
    private void prepare() {
        headObject.put("action", "business_report");
        JSONObject p = new JSONObject();
        // This runs after the head action is set and before any body key is written.
        super.prepareContent();
        // Codes 3 to 5 share one key and differ only by entry 0, 1 or 2; codes 6 and 7 likewise by
        // entry 1 or 2; codes 12 to 16 map to opt 1 to 5; codes 17 and 18 to entry 1 and 2.
        switch (operation) {
            case 1:
                //从通讯录或者消息列表进入
                bodyObject.put("report_key", "app_center_entry");
                p.put("entry", 0);
                break;
            case 2:
                //从通讯录标签进入
                if (appEntity != null) {
                    bodyObject.put("report_key", "app_center_app_click");
                    p.put("app_id", appEntity.getAgentId());
                    p.put("app_name", appEntity.getName());
                    p.put("entry_tm", entryTime);
                    p.put("type", type);
                    p.put("entry", entry);
                } else {
                    throw new IllegalArgumentException("argument error");
                }
                break;
            case 3:
                //添加按钮点击
                bodyObject.put("report_key", "app_center_mgmt_entry");
                p.put("entry", 0);
                break;
            case 4:
                bodyObject.put("report_key", "app_center_mgmt_entry");
                p.put("entry", 1);
                break;
            case 5:
                bodyObject.put("report_key", "app_center_mgmt_entry");
                p.put("entry", 2);
                break;
            case 6:
                bodyObject.put("report_key", "app_center_add");
                p.put("click", 1);
                p.put("entry", 1);
                break;
            case 7:
                bodyObject.put("report_key", "app_center_add");
                p.put("click", 1);
                p.put("entry", 2);
                break;
            case 8:
                // The search key covers four events: code 8 is a click with its entry, 9 and 10
                // flag success 1 or 0 with the keyword, and 11 gives the clicked position as se_p.
                bodyObject.put("report_key", "app_center_search");
                p.put("click", 1);
                p.put("entry", searchEntry);
                break;
            case 9:
                bodyObject.put("report_key", "app_center_search");
                p.put("is_success", 1);
                p.put("kw", keyword);
                break;
            case 10:
                bodyObject.put("report_key", "app_center_search");
                p.put("is_success", 0);
                p.put("kw", keyword);
                break;
            case 11:
                bodyObject.put("report_key", "app_center_search");
                p.put("se_p", searchPosition);
                break;
            case 12:
                //屏蔽
                bodyObject.put("report_key", "app_center_mgmt_opt");
                p.put("opt", 1);
                break;
            case 13:
                //解除屏蔽
                bodyObject.put("report_key", "app_center_mgmt_opt");
                p.put("opt", 2);
                break;
            case 14:
                //设置常用
                bodyObject.put("report_key", "app_center_mgmt_opt");
                p.put("opt", 3);
                break;
            case 15:
                //取消常用
                bodyObject.put("report_key", "app_center_mgmt_opt");
                p.put("opt", 4);
                break;
            case 16:
                //出现常用不足的将
                bodyObject.put("report_key", "app_center_mgmt_opt");
                p.put("opt", 5);
                break;
            case 17:
                //来自消息
                bodyObject.put("report_key", "app_center_detail");
                p.put("entry", 1);
                break;
            case 18:
                //来自主页
                bodyObject.put("report_key", "app_center_detail");
                p.put("entry", 2);
                break;
            case 19:
                //经常使用的那个，查看全部应用
                bodyObject.put("report_key", "app_center_all_list");
                p.put("click", 1);
                break;
            // An unknown code writes no report_key, so only the empty param reaches the body.
            default:
                break;
        }
        // The param is written on every path, even when p is empty.
        bodyObject.put("param", p);
    }

    @Override
    public String toString() {
        // The TAG is a fixed literal, not a field, followed by the current head and body objects.
        return "EappReport{" +
                "TAG='" + "EappReposr" + '\'' +
                ", headObject=" + headObject +
                ", bodyObject=" + bodyObject +
                '}';
    }
}

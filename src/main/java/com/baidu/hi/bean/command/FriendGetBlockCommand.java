/*
 * Requests one page of the block list, passing the paging values as headers and building no
 * content.
 */
package com.baidu.hi.bean.command;

/**
 * 命令中心向后台发起的Friend:get_block命令类
 * 
 */
public class FriendGetBlockCommand extends FriendCommand {

    /**
     * 获取每页好友个数
     */
    private final int pageSize;
    /**
     * 页数
     */
    private final int page;

    /**
     * 构造函数
     */
    public FriendGetBlockCommand(int pageSize, int page) {
        super("get_block", "2.0");
        this.pageSize = pageSize;
        this.page = page;
        // Runs after both fields are set, because addPagingAttributes reads them.
        addPagingAttributes();
    }

    /**
     * 增加分页属性
     */
    private void addPagingAttributes() {
        // A pageSize of zero or less leaves out pagesize, while page is always sent; pageSize 0
        // with page 2 sends only page="2".
        if (pageSize > 0) {
            putHeader("pagesize", String.valueOf(pageSize));
        }
        putHeader("page", String.valueOf(page));
    }

    /**
     * 无content部分
     * 
     * @return String null
     */
    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandName() {
        return "friend:get_block";
    }
}

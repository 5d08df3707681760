/*
 * Queries one page of messages. The constructor checks every argument and throws
 * IllegalArgumentException before any field is set. buildContent then writes the stored values as
 * attributes of one self-closing get_msg_list element.
 */
package com.baidu.hi.bean.command;

/**
 * 按指令格式类型查询消息列表的命令
 */
public class QueryMsgListCommand extends ProtocolCommand {

    private int type;

    private long chatId;

    private Long startMid;

    private int orderType;

    private int size;

    /**
     * 构造函数（带参）
     *
     * @param uid       个人uid
     * @param type      类型
     * @param chatId    会话id（个人、群组id）
     * @param startMid  开始消息mid
     * @param orderType 拉取方式（0：逆序，1：顺序）
     * @param size      每页记录条数
     */
    public QueryMsgListCommand(long uid,
                               int type,
                               Long chatId,
                               Long startMid,
                               int orderType,
                               int size) {
        super("query", "get_msg_list", "1.1");

        // Only types 1 and 2 pass, and type 2 also needs a chatId. Type 1 accepts a null chatId,
        // which is then stored as 0.
        if (type != 1 && type != 2) {
            throw new IllegalArgumentException("type { 1|2 }");
        }

        if (type == 2 && chatId == null) {
            throw new IllegalArgumentException("chatId cannot be empty");
        }

        if (orderType != 1 && orderType != 0) {
            throw new IllegalArgumentException("orderType { 0|1 }");
        }

        // size must be between 1 and 100, so 100 passes while 0 and 101 throw.
        if (size <= 0 || size > 100) {
            throw new IllegalArgumentException("0 < size <= 100");
        }

        // A null startMid passes and leaves start_mid out of the body. A startMid of 0 also
        // passes, and only negative values throw.
        if (startMid != null && startMid < 0) {
            throw new IllegalArgumentException("startMid > 0");
        }

        this.type = type;
        this.chatId = (chatId != null) ? chatId : 0;
        this.startMid = startMid;
        this.orderType = orderType;
        this.size = size;

        putHeader("uid", String.valueOf(uid));
        markXpType();
    }

    @Override
    protected String buildContent() {
        StringBuilder content = new StringBuilder();

        // For type 1, no chatId, no startMid, orderType 0 and size 20, the body is <get_msg_list
        // type="1" chat_id="0" order_type="0" size="20" />.
        content.append("<get_msg_list type=\"").append(type)
                .append("\" chat_id=\"").append(chatId).append("\" ");
        if (startMid != null) {
            content.append("start_mid=\"").append(startMid).append("\" ");
        }
        content.append("order_type=\"").append(orderType)
                .append("\" size=\"").append(size).append("\" />");

        return content.toString();
    }

    /**
     * @return Command Key
     */
    public static String getCommandKey() {
        return "query:get_msg_list";
    }
}

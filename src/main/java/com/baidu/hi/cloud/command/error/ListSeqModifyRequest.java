/*
 * Builds the body of a list_seq_modify command that sends a new ordering for one list as a single
 * string. The list element wraps one seq element whose list attribute carries that string
 * unchanged.
 */
package com.baidu.hi.cloud.command.error;

/**
 * list_seq_modify请求
 */
public class ListSeqModifyRequest extends ListRequest {

    /**
     * 排序字符串
     */
    private final String sequence;

    /**
     * Construction
     *
     * @param listType listType
     * @param flag     local_flag
     * @param seq      排序字符串
     */
    public ListSeqModifyRequest(String listType, String flag, String seq) {
        super("list_seq_modify");
        this.listType = listType;
        this.localFlag = flag;
        this.sequence = seq;
    }

    @Override
    protected String buildContent() {

        StringBuilder builder = new StringBuilder();
        builder.append("<list ");
        builder.append("list_type=\"").append(listType);
        builder.append("\" local_flag=\"").append(localFlag);
        builder.append("\" >");

        builder.append("<seq ");
        // The sequence is inserted as given, with its format left to the caller; a null value
        // appears as the text "null", as StringBuilder.append does for a null String.
        builder.append("list=\"").append(sequence);
        builder.append("\" />");

        builder.append(" </list>");

        return builder.toString();
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * 获取commandKey
     *
     * @return commandKey
     */
    public static String getCommandKey() {
        return "user:list_seq_modify";
    }
}

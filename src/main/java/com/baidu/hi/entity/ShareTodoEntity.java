/*
 * Models a shared to-do item (title, body text and a numeric task id) and converts it to and from
 * the rich card message XML of the message engine. buildMessageXml writes four numbered elements
 * into contents, then an engines block that lays them out by id. fromMessage reads the title,
 * content and task id back from a parsed CardNode, taking the id from the click URL's taskId query
 * parameter. The entity is Parcelable, and its display name is loaded from resources for each
 * instance rather than parceled.
 */
package com.baidu.hi.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.message.engine.CardNode;
import com.baidu.hi.message.engine.MsgEngine;

/**
 * 分享代办消息
 */
public class ShareTodoEntity implements Parcelable {
    public static final Creator<ShareTodoEntity> CREATOR = new Creator<ShareTodoEntity>() {
        @Override
        public ShareTodoEntity createFromParcel(Parcel source) {
            return new ShareTodoEntity(source);
        }

        @Override
        public ShareTodoEntity[] newArray(int size) {
            return new ShareTodoEntity[size];
        }
    };
    /**
     * HiApplication.context must be set before any instance exists, including instances rebuilt
     * from a Parcel.
     */
    private final String appName = HiApplication.context.getString(R.string.msg_reply_todo);
    private String title;
    private String content;
    private long taskId;

    public ShareTodoEntity() {
    }

    /**
     * The read order must match writeToParcel: title, content, taskId.
     */
    ShareTodoEntity(Parcel in) {
        title = in.readString();
        content = in.readString();
        taskId = in.readLong();
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        return "ShareNoteEntity{" +
                "apns='" + appName + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", taskId=" + taskId +
                '}';
    }

    public String buildMessageXml() {
        StringBuilder builder = new StringBuilder();
        builder.append("<msg>");
        builder.append("<text c").append("=\"").append("你收到一条待办消息，").append("\" ");
        builder.append("cfn").append("=\"").append("8").append("\" ");
        builder.append("apns").append("=\"").append(appName).append("\" ");
        builder.append(">");
        builder.append("<contents>");
        // A null or empty title becomes a placeholder text and a null body becomes an empty
        // string.
        appendText(builder, 1, TextUtils.isEmpty(title) ? "无标题" : title);
        appendText(builder, 2, TextUtils.isEmpty(content) ? "" : content);
        appendSelectorUrl(builder, 3, "查看代办", "baidu://todo/?taskId=" + taskId);//正文点击
        appendFuncInfo(builder, 4, 3, "代办");
        builder.append("</contents>");
        //engines 描述 contents 中各元素的排列位置
        builder.append("<engines>");
        // Declares the hi-rm engine type, and fromMessage reads only messages whose isHiRm is
        // true.
        builder.append("<engine t=\"hi-rm\" v=\"5\">");
        builder.append("<title id=\"1\"/>");
        builder.append("<content id=\"2\"/>");
        builder.append("<click_url id=\"3\"/>");
        builder.append("<actions_bar>");
        builder.append("<title type=\"func_info\" id=\"4\" />");
        builder.append("</actions_bar>");
        builder.append("</engine>");
        builder.append("</engines>");
        builder.append("</text>");
        //提示下载新版查看
        builder.append("<text c=\",请\" cfn=\"999\" />")
                .append("<url ref=\"https://im.example/upgrade\" c=\"下载新版示例应用\" cfn=\"999\" t=\"2\" />")
                .append("<text c=\"查看\" cfn=\"999\" />");
        //note:这里是结尾
        builder.append("</msg>");
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(taskId);
    }

    /**
     * 获取代办消息
     */
    public static ShareTodoEntity fromMessage(MsgEngine msg) {
        // Null input or a message that fails isHiRm yields an entity with default fields instead
        // of null; only messages passing that check are cast to CardNode.
        ShareTodoEntity entity = new ShareTodoEntity();
        if (msg != null && msg.isHiRm()) {
            CardNode node = (CardNode) msg;
            if (node.getTitle() != null) {
                entity.setTitle(node.getTitle().getContent());
            }
            if (node.getContent() != null) {
                entity.setContent(node.getContent().getContent());
            }
            // The task id comes from the click URL's query string, the reverse of the link that
            // buildMessageXml writes.
            if (node.getClickUrl() != null && !TextUtils.isEmpty(node.getClickUrl().getSelector().ref)) {
                Uri uri = Uri.parse(node.getClickUrl().getSelector().ref);
                // A missing or non-numeric taskId leaves taskId at 0.
                try {
                    entity.setTaskId(Long.valueOf(uri.getQueryParameter("taskId")));
                } catch (NumberFormatException e) {
                    entity.setTaskId(0);
                }
            }
        }
        return entity;
    }

    /**
     * The ref is appended as built; buildMessageXml makes it from a fixed prefix and a long, so it
     * holds no quote or angle bracket.
     */
    private void appendSelectorUrl(StringBuilder builder, int id, String title, String selectorRef) {
        builder.append("<url id=\"").append(id).append("\" c=\"").append(title).append("\">");
        builder.append("<selector platform=\"6\" ref=\"").append(selectorRef).append("\" open_type=\"S\"/>");
        builder.append("<selector platform=\"24\" ref=\"").append(selectorRef).append("\" open_type=\"A\"/>");
        builder.append("</url>");
    }

    /**
     * The text passes through escapeXml because it lands inside a double-quoted attribute.
     */
    private void appendText(StringBuilder builder, int id, String text) {
        builder.append("<text id=\"").append(id).append("\" c=\"").append(escapeXml(text)).append("\"/>");
    }

    private void appendFuncInfo(StringBuilder builder, int id, int funId, String funName) {
        builder.append("<func_info id=\"").append(id).append("\" func_id=\"").append(funId).append("\" name=\"").append(funName)
                .append("\" robot_uid=\"").append("\"/>");
    }

    /**
     * For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. The patterns have no regex
     * metacharacters and the replacements no $ or backslash, so each replaceAll acts as a literal
     * replace.
     */
    private String escapeXml(String text) {
        return TextUtils.isEmpty(text) ? text : text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
    }
}

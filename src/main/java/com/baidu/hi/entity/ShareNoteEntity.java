/*
 * Models a shared note (title, body text, image URLs, share id and format) and converts it to and
 * from the rich mixed-layout message XML of the message engine. buildMessageXml writes numbered
 * elements into a contents block, then an engines block that places those elements by id.
 * fromMessage reads the same fields back from a parsed MultiPartNode and recovers shareId and
 * format from the click URL's query string. The private append helpers each emit one element, and
 * escapeXml handles text placed inside double-quoted attributes. The display name is loaded from
 * resources and is not part of the Parcel.
 */
package com.baidu.hi.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.message.engine.ImageItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.MultiPartNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享收藏消息
 */
public class ShareNoteEntity implements Parcelable {
    public static final Creator<ShareNoteEntity> CREATOR = new Creator<ShareNoteEntity>() {
        @Override
        public ShareNoteEntity createFromParcel(Parcel source) {
            return new ShareNoteEntity(source);
        }

        @Override
        public ShareNoteEntity[] newArray(int size) {
            return new ShareNoteEntity[size];
        }
    };
    /**
     * Loaded from string resources whenever an instance is built, including through the Parcel
     * constructor, so HiApplication.context must already be set; since it is rebuilt each time, it
     * is never parceled.
     */
    private final String appName = HiApplication.context.getString(R.string.note_display_msg);
    private String title;
    private String content;
    private List<String> imgUrls;
    private String shareId;
    private int format;

    public ShareNoteEntity() {
    }

    /**
     * Reads in writeToParcel's order: title, content, shareId, format, image list. Here imgUrls is
     * always a new list, whereas on a default-built instance it stays null until setImgUrls is
     * called.
     */
    ShareNoteEntity(Parcel in) {
        title = in.readString();
        content = in.readString();
        shareId = in.readString();
        format = in.readInt();
        imgUrls = new ArrayList<String>();
        in.readStringList(imgUrls);
    }

    public String getAppName() {
        return appName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgUrls(List<String> imgUrls) {
        this.imgUrls = imgUrls;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return "ShareNoteEntity{" +
                "apns='" + appName + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", imgUrls=" + imgUrls +
                ", shareId='" + shareId + '\'' +
                ", format=" + format +
                '}';
    }

    //构建混排消息结构
    public String buildMessageXml() {
        // Ids inside contents must match the id references in the engines block below: 1 function
        // label, 2 header icon, 3 title, 4 body, 5 body-click URL, 6 bottom-bar button URL, and 7
        // onward one per image.
        StringBuilder builder = new StringBuilder();
        builder.append("<msg>");
        builder.append("<text c").append("=\"").append("你收到一条收藏消息，").append("\" ");
        builder.append("cfn").append("=\"").append("8").append("\" ");
        builder.append("apns").append("=\"").append(appName).append("\" ");
        builder.append(">");
        builder.append("<contents>");
        appendFuncInfo(builder, 1, 1, "收藏");
        appendImage(builder, 2, "https://note.im.example/imgs/title.jpg");//收藏图标
        // A null or empty title becomes a placeholder text and an empty body becomes an empty
        // string, so appendText is never given null here.
        appendText(builder, 3, TextUtils.isEmpty(title) ? "无标题" : title);
        appendText(builder, 4, TextUtils.isEmpty(content) ? "" : content);
        appendSelectorUrl(builder, 5, "查看收藏", "baidu://note/?shareId=" + shareId + "&format=" + format);//正文点击
        appendSelectorUrl(builder, 6, "查看收藏", "baidu://note/?shareId=" + shareId + "&format=" + format);//底部查看按钮点击
        if (imgUrls != null) {
            // Image ids start at 7 so they never clash with the fixed ids 1–6; two URLs give ids 7
            // and 8, and the sub_image loop below must use the same numbering.
            for (int i = 7; i < imgUrls.size() + 7; i++) {
                appendImage(builder, i, imgUrls.get(i - 7));
            }
        }
        builder.append("</contents>");
        //engines 描述 contents 中各元素的排列位置
        builder.append("<engines>");
        builder.append("<engine t=\"hi-rm-2\" v=\"2\">");
        builder.append("<top_bar>");
        builder.append("<title type=\"func_info\" id=\"1\" />");
        builder.append("<image id=\"2\" />");
        builder.append("</top_bar>");
        builder.append("<content_container>");
        builder.append("<title id=\"3\"/>");
        builder.append("<content>");
        builder.append("<main_content id=\"4\"/>");
        builder.append("<sub_contents/>");
        builder.append("<sub_images>");
        // When imgUrls is null, no images are written and the sub_images element stays empty.
        if (imgUrls != null) {
            for (int i = 7; i < imgUrls.size() + 7; i++) {
                builder.append("<sub_image id=\"").append(i).append("\"/>");
            }
        }
        builder.append("</sub_images>");
        builder.append(" </content>");
        builder.append(" </content_container>");
        builder.append("<click_url id=\"5\"/>");
        builder.append("<bottom_bar>");
        builder.append("<action_url id=\"6\" />");
        builder.append("</bottom_bar>");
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
        dest.writeString(shareId);
        dest.writeInt(format);
        dest.writeStringList(imgUrls);
    }

    /**
     * Returns an entity even for null input or a message whose isHiRm2 is false, with fields left
     * at their defaults, so callers never get null; only messages passing isHiRm2 are cast to
     * MultiPartNode.
     */
    public static ShareNoteEntity fromMessage(MsgEngine msg) {
        ShareNoteEntity entity = new ShareNoteEntity();
        if (msg != null && msg.isHiRm2()) {
            MultiPartNode node = (MultiPartNode) msg;
            if (node.getTitle() != null) {
                entity.setTitle(node.getTitle().getContent());
            }
            if (node.getMainContent() != null) {
                entity.setContent(node.getMainContent().getContent());
            }
            // Reverses the link that buildMessageXml writes. format is set only when the query
            // value is non-empty and all digits, so a missing or text value leaves it at 0.
            if (node.getClickUrl() != null && !TextUtils.isEmpty(node.getClickUrl().getSelector().ref)) {
                Uri uri = Uri.parse(node.getClickUrl().getSelector().ref);
                entity.setShareId(uri.getQueryParameter("shareId"));
                String format = uri.getQueryParameter("format");
                if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                    entity.setFormat(Integer.valueOf(format));
                }
            }
            // URLs are copied in node order; if the node has no sub-image list, imgUrls stays
            // null.
            if (node.getSubImages() != null) {
                List<String> urls = new ArrayList<String>();
                for (ImageItem item : node.getSubImages()) {
                    urls.add(item.getUrl());
                }
                entity.setImgUrls(urls);
            }
        }
        return entity;
    }

    /**
     * Emits one url element with two selector children that share the escaped ref and differ in
     * their platform and open_type values; the visible title is appended as passed.
     */
    private void appendSelectorUrl(StringBuilder builder, int id, String title, String selectorRef) {
        String ref = escapeXml(selectorRef);
        builder.append("<url id=\"").append(id).append("\" c=\"").append(title).append("\">");
        builder.append("<selector platform=\"6\" ref=\"").append(ref).append("\" open_type=\"S\"/>");
        builder.append("<selector platform=\"24\" ref=\"").append(ref).append("\" open_type=\"A\"/>");
        builder.append("</url>");
    }

    private void appendText(StringBuilder builder, int id, String text) {
        builder.append("<text id=\"").append(id).append("\" c=\"").append(escapeXml(text)).append("\"/>");
    }

    /**
     * Only id and url carry values; every other attribute is emitted as an empty string.
     */
    private void appendImage(StringBuilder builder, int id, String url) {
        builder.append("<img id=\"").append(id).append("\" md5=\"")
                .append("").append("\" t=\"").append("").append("\" n=\"").append("").append("\" o_md5=\"")
                .append("").append("\" o_size=\"").append("").append("\" o_t=\"").append("")
                .append("\" w=\"").append("").append("\" h=\"").append("")
                .append("\" o_w=\"").append("").append("\" o_h=\"").append("")
                .append("\" url=\"").append(escapeXml(url)).append("\"/>");
    }

    /**
     * Emits the function label element with an empty robot_uid; funName is appended as passed.
     */
    private void appendFuncInfo(StringBuilder builder, int id, int funId, String funName) {
        builder.append("<func_info id=\"").append(id).append("\" func_id=\"").append(funId).append("\" name=\"").append(funName)
                .append("\" robot_uid=\"").append("\"/>");
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again;
     * for example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null or empty input is returned
     * unchanged.
     */
    private String escapeXml(String text) {
        return TextUtils.isEmpty(text) ? text : text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
    }
}

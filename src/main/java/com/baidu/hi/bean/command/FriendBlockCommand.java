/*
 * Builds a friend:block request whose content nests one block element, carrying the target imid
 * and the block type, inside a block_set element. The uid header comes from FriendCommand.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的friend:block命令类
 * 
 */
public class FriendBlockCommand extends FriendCommand {

    /**
     * 要加入黑名单的imid
     */
    private final long imid;
    private final long blockType;

    /**
     * 构造函数
     */
    public FriendBlockCommand(long imid, final int type) {
        super("block", "1.0");
        this.imid = imid;
        // The int type is widened into the long field and written as decimal text.
        this.blockType = type;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "block_set");

            // Only one block child is written, so each command covers a single imid.
            serializer.startTag(null, "block");
            serializer.attribute(null, "imid", "" + this.imid);
            serializer.attribute(null, "type", "" + this.blockType);

            serializer.endTag(null, "block");

            serializer.endTag(null, "block_set");
            serializer.endDocument();
        } catch (Exception e) {
            // Any exception is logged, and the text written so far is returned.
            LogUtil.e("FriendBlackCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "friend:block";
    }
}

/*
 * Sends the given uid as a header and the target client's platform in the body. The constructor
 * puts the header at once, while buildContent reads userEntity.platform only when buildRequest
 * runs, producing <kickout><user platform="N"/></kickout>.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 描述：用于踢掉用户上面其他端
 */
public class KickoutUserCommand extends UserCommand {

    private final PeerInfo userEntity;
    
    private final long uid;

    public KickoutUserCommand(long uid, PeerInfo userEntity) {
        super("kickout", "1.0");
        this.userEntity = userEntity;
        this.uid = uid;
        putUid();
    }
    
    private void putUid() {
        putHeader("uid", String.valueOf(uid));
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "kickout");
            serializer.startTag(null, "user");
            // userEntity must be non-null by build time; a PeerInfo with platform 3 yields
            // platform="3".
            serializer.attribute(null, "platform", String.valueOf(userEntity.platform));
            serializer.endTag(null, "user");
            serializer.endTag(null, "kickout");
            serializer.endDocument();
        } catch (IllegalArgumentException|IOException|IllegalStateException e) {
            LogUtil.e("UserKickoutCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "user:kickout";
    }
}

/*
 * Sends a friend delete request. The verification url, time, period and code become headers at
 * construction, and buildContent writes a delete_friend element holding the target imid and the
 * same verification code.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的Friend:delete命令类
 * 
 */
public class FriendDeleteCommand extends FriendCommand {

    /**
     * 待删除的好友的imid/uid(标志联系人唯一的id)
     */
    public final long imid;

    /**
     * 校验码
     */
    private final String verifyCode;
    /**
     * 请求验证地址
     */
    private final String verifyUrl;
    /**
     * 验证创建时间
     */
    private final String verifyTime;
    /**
     * 验证地址有效期
     */
    private final String verifyPeriod;

    /**
     * 构造函数
     */
    public FriendDeleteCommand(long imid, String url, String time, String period, String code) {
        super("delete", "1.0");
        verifyUrl = url;
        verifyTime = time;
        verifyPeriod = period;
        verifyCode = code;
        this.imid = imid;
        // The fields are set before this call because addVerifyAttributes reads them to build the
        // headers.
        addVerifyAttributes();
    }

    /**
     * 增加验证属性，包括验证地址、验证地址有效期、验证串以及创建时间
     */
    private void addVerifyAttributes() {
        putHeader("v_url", verifyUrl);
        putHeader("v_time", verifyTime);
        putHeader("v_period", verifyPeriod);
        putHeader("v_code", verifyCode);
    }

    /**
     * 构造content部分
     * 
     * @return String 待删除好友的imid及校验码
     */
    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "delete_friend");

            // The long imid becomes text through string concatenation, so 42 gives "42".
            serializer.attribute(null, "imid", "" + imid);
            // The verification code is sent twice: as the v_code header and as this attribute.
            serializer.attribute(null, "verify_code", verifyCode);

            serializer.endTag(null, "delete_friend");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Serializer errors are logged, and the text written before the failure is returned.
            LogUtil.e("FriendDeleteCommand", "", e);
        }

        return writer.toString();
    }

    public static String getCommandName() {
        return "friend:delete";
    }
}

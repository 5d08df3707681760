/*
 * Builds a user:set request that changes one profile attribute, selected by type. One constructor
 * carries only a mobile mode, the other a UserAccount to read values from, and both add the uid
 * header. buildContent collects the attribute, plus bduss where needed, into a map and writes each
 * entry as an escaped XML attribute of the account element.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：用于设置昵称，性别，生日等属性的协议，只修改单个类型的
 */
public class SetUserInfoCommand extends UserCommand {
    
	/**
	 * Defaults to 1 and is replaced only by the mobile-mode constructor; only type 5 uses it.
	 */
	private int mobileMode = 1;
	
	/**标记修改的哪个值，也就是需要发送那个值的标记*/
    private final int type;
    
    private final long uid;
    
    /**
     * This is null when the mobile-mode constructor is used, so types 1, 3, 4, 6 and 8 need the
     * UserAccount constructor.
     */
    private UserAccount personalInfo;

    public SetUserInfoCommand(long uid, int mobileMode, int type) {
        super("set", "2.0");
        this.uid = uid;
        this.mobileMode = mobileMode;
        this.type = type;
        putUid();
    }

    public SetUserInfoCommand(long uid, UserAccount personalInfo, int type) {
        super("set", "2.0");
        this.uid = uid;
        this.personalInfo = personalInfo;
        this.type = type;
        putUid();
    }
       
    private void putUid() {
        putHeader("uid", String.valueOf(uid));
    }

    @Override
    protected String buildContent() {
    	
        StringBuilder builder = new StringBuilder();
        builder.append("<user><account ");
        
        Map<String, String> attr = new HashMap<String, String>();
        // An unknown type leaves the map empty and gives <user><account /></user>.
        switch (type) {
            case 1:
            	/*个人签名*/
                attr.put("personal_comment", StringUtil.isNotBlank(personalInfo.personalComment) ? personalInfo.personalComment : "");
                break;
            case 3:
            	/*昵称*/
                attr.put("nickname", StringUtil.isNotBlank(personalInfo.nickname) ? personalInfo.nickname : "");
                break;
            case 4:
            	/*头像*/
                attr.put("head", StringUtil.isNotBlank(personalInfo.head) ? personalInfo.head : "");
                break;
            case 5:
                attr.put("mobile_mode", String.valueOf(mobileMode));
                break;
            // Type 6 with sex 1 and a non-empty bduss yields the attributes sex="1" and bduss;
            // without a bduss, only sex is sent.
            case 6:
                attr.put("sex", "" + personalInfo.sex);
                String bduss = personalInfo.getBduss();
                if (!TextUtils.isEmpty(bduss)) {
                    attr.put("bduss", bduss);
                }
                break;
            case 8:
                attr.put("birthday", "" + personalInfo.birthday);
                String bduss8 = personalInfo.getBduss();
                if (!TextUtils.isEmpty(bduss8)) {
                    attr.put("bduss", bduss8);
                }
                break;
            default:
                break;
        }
        
        // HashMap order decides the attribute order. Empty values are written as key="", and the
        // others are escaped, newlines included.
        for (String key : attr.keySet()) {
            builder.append(key).append("=\"");
            String value = attr.get(key);
            if (!TextUtils.isEmpty(value)) {
                builder.append(StringUtil.escapeXmlWithNewlines(value));
            }
            builder.append("\" ");
        }
        builder.append("/></user>");
        return builder.toString();
    }

    public static String getCommandName() {
        return "user:set";
    }
}

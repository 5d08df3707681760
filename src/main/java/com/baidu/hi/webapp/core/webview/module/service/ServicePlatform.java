/*
 * Namespace names that the bridge modules in this package return from getMultiModule; for example,
 * the note module registers under MODULE_NOTE alongside "service".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.baidu.hi.webapp.core.webview.module.JsPlatform;

/**
 * Interface fields are implicitly public static final, so each name is a compile-time constant.
 */
interface ServicePlatform extends JsPlatform {

    String MODULE_MEETING = "meeting";
    String MODULE_PUBLICACCOUNT = "publicaccount";
    String MODULE_TASK = "task";
    String MODULE_WALLET = "wallet";
    String MODULE_ACCOUNT = "account";
    String MODULE_EMAIL = "email";
    String MODULE_CHARATER = "character";
    String MODULE_APP = "app";
    String MODULE_DB = "db";
    String MODULE_NOTE = "note";
    String MODULE_CHANNEL = "channel";
    String MODULE_EE_SESSION = "ee.session";
    String MODULE_HI = "hi";
    String MODULE_MERGED_MSGS = "mergedMsgs";
    String MODULE_SHARE = "share";
    String MODULE_COOKIE = "cookie";
    String MODULE_EE_SHARE = "ee.share";
    String MODULE_XCHAIN = "xchain";
    String MODULE_LUCKYMONEY = "luckymoney";

}

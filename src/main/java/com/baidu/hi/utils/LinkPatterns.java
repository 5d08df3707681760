/*
 * Regex building blocks for domains, IPv4 addresses and URL paths, combined into patterns for web
 * addresses, auto-linkable addresses and e-mail addresses.
 */
package com.baidu.hi.utils;

import java.util.regex.Pattern;

/**
 * 网址和邮箱的匹配规则。
 */
public final class LinkPatterns {

    private LinkPatterns() {
    }

    /**
     * Labels of 1 to 63 letters, digits or hyphens that neither start nor end with a hyphen, each
     * followed by a dot, then a letters-only top-level part of 2 to 63 characters, e.g.
     * "mail.example.com".
     */
    private static final String DOMAIN = "(?:[a-zA-Z0-9](?:[a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}";
    private static final String IP = "(?:(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(?:25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])";
    /**
     * Optional; once it starts with /, ? or #, it runs over the allowed characters only, so a
     * space or a Chinese character ends the match.
     */
    private static final String PATH = "(?:[/?#](?:[a-zA-Z0-9;/?:@&=#~\\-.+!*'(),_%$\\[\\]|])*)?";

    /**
     * 网址：可带 http/https/ftp 协议头、端口和路径
     */
    public static final Pattern WEB_URL = Pattern.compile(
            "(?:(?:https?|ftp)://(?:[a-zA-Z0-9$\\-_.+!*'(),;?&=%]+(?::[a-zA-Z0-9$\\-_.+!*'(),;?&=%]*)?@)?)?"
                    + "(?:" + DOMAIN + "|" + IP + ")(?::\\d{1,5})?" + PATH);

    /**
     * 自动识别为链接的网址：必须带协议头或以 www. 开头
     */
    public static final Pattern AUTOLINK_WEB_URL = Pattern.compile(
            "(?:(?:https?|ftp)://|www\\.)(?:" + DOMAIN + "|" + IP + ")(?::\\d{1,5})?" + PATH,
            Pattern.CASE_INSENSITIVE);

    public static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(?:\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}

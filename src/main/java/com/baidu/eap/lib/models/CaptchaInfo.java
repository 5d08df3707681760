package com.baidu.eap.lib.models;

/**
 * A captcha image to show, and the key that its answer is sent back with.
 */
public class CaptchaInfo {
    public final String imageUrl;
    public final String vcodeKey;

    public CaptchaInfo(String imageUrl, String vcodeKey) {
        this.imageUrl = imageUrl;
        this.vcodeKey = vcodeKey;
    }
}

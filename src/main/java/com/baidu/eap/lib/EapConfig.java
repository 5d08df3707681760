package com.baidu.eap.lib;

import android.content.Context;

import com.baidu.eap.lib.internal.FileConfigReader;

import java.util.Locale;

/**
 * Settings of the login library: the auth server, the app's identifiers and keys, the public key
 * that login messages are encrypted with, and the locale of its screens.
 */
public class EapConfig {

    /**
     * The setting that names the auth server; it points at this machine unless set.
     */
    public static final String BASE_URL_PROPERTY = "eap.base.url";
    static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private final Context context;
    public final String baseUrl;
    public final String appKey;
    private final String appId;
    private final String clientId;
    private final String companyId;
    private final String pubKeyUri;
    private final String signKey;
    private final Locale locale;

    private EapConfig(Builder builder) {
        this.context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        this.baseUrl = builder.debugBaseUrl != null ? builder.debugBaseUrl : builder.baseUrl;
        this.appKey = builder.appKey;
        this.appId = builder.appId != null ? builder.appId : this.context.getPackageName();
        this.clientId = builder.clientId != null ? builder.clientId : this.appId;
        this.companyId = builder.companyId;
        this.pubKeyUri = builder.pubKeyUri;
        this.signKey = builder.secretKey;
        this.locale = builder.locale != null ? builder.locale : Locale.getDefault();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The name that sessions of this app are accepted and logged out under.
     */
    public String getClientId() {
        return clientId;
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * Where the public key is read from (see AndroidFiles.openFileInputStreamFromUrl).
     */
    public String getPubKeyUri() {
        return pubKeyUri;
    }

    /**
     * The key that signed requests are signed with.
     */
    public String getSignKey() {
        return signKey;
    }

    public Locale getLocale() {
        return locale;
    }

    public static class Builder {
        private final Context context;
        private String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        private String debugBaseUrl;
        private String appKey;
        private String appId;
        private String clientId;
        private String companyId;
        private String pubKeyUri;
        private String secretKey;
        private Locale locale;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Reads debugBaseUrl, pubKeyUri and secretKey from the file's "eap" object.
         */
        public Builder loadFromFile(String file) {
            FileConfigReader.loadFromFile(this, context, file);
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * When set, used instead of the base URL.
         */
        public Builder setDebugBaseUrl(String debugBaseUrl) {
            this.debugBaseUrl = debugBaseUrl;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Builder setPubKeyUri(String pubKeyUri) {
            this.pubKeyUri = pubKeyUri;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public EapConfig build() {
            return new EapConfig(this);
        }
    }
}

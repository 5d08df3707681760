/*
 * Resolves server addresses, ports and a few intervals from an optional properties file on
 * external storage, falling back to built-in defaults key by key. A lazily created singleton reads
 * the file once when it is built. Each getter then looks up the in-memory Properties, trims the
 * value and returns the default when it is missing or empty. saveServerConfig and deleteConfigFile
 * change the file and the in-memory copy together, under the same lock that reads use.
 */
package com.baidu.hi.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 服务器地址设置。每一项先取调试配置文件（外部存储 BaiduHi/debug_set.properties）里同名的键，
 * 没有时取默认值；默认值都指向 {@link #DEFAULT_HOST}（本机），发布或测试时用配置文件指向真正的服务器。
 * <p>
 * 本类在 Constant 初始化时被读取，不能引用 Constant。
 */
public class DebugSetConfig {

    private static final String TAG = "DebugSetConfig";

    /**
     * 没有配置文件时所有服务器地址指向的主机
     */
    public static final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Defaults for HTTP endpoints start from this base; plain host settings such as getServerUrl
     * and getPassDomain use DEFAULT_HOST without a scheme.
     */
    static final String DEFAULT_URL = "http://" + DEFAULT_HOST;
    static final int DEFAULT_SERVER_PORT = 1863;
    static final String CONFIG_FILE_NAME = "debug_set.properties";

    static final String KEY_SERVER_URL = "server_url";
    static final String KEY_SERVER_PORT = "server_port";
    static final String KEY_PASS_DOMAIN = "pass_domain";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile DebugSetConfig instance;

    private final File configFile;
    private final Properties properties = new Properties();

    /**
     * Package-private so another file can be passed in; the file is read once here, and load is
     * not called from anywhere else.
     */
    DebugSetConfig(File configFile) {
        this.configFile = configFile;
        load();
    }

    public static DebugSetConfig getInstance() {
        if (instance == null) {
            synchronized (DebugSetConfig.class) {
                if (instance == null) {
                    // Fixed location: a folder at the root of external storage.
                    File dir = new File(Environment.getExternalStorageDirectory(), "BaiduHi");
                    instance = new DebugSetConfig(new File(dir, CONFIG_FILE_NAME));
                }
            }
        }
        return instance;
    }

    private synchronized void load() {
        // Cleared first, so a missing or unreadable file leaves only defaults.
        properties.clear();
        if (configFile == null || !configFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        } catch (IOException e) {
            // A read error is only logged; getters return defaults for any key that was not
            // loaded.
            LogUtil.e(TAG, "load " + configFile, e);
        }
    }

    public boolean hasConfigFile() {
        // Checks the disk on every call, so the result reflects files created or removed after
        // loading.
        return configFile != null && configFile.isFile();
    }

    /**
     * 删除配置文件，之后所有值回到默认值
     */
    public synchronized boolean deleteConfigFile() {
        // A file that is already absent counts as deleted; memory is cleared only on success, so a
        // failed delete keeps the loaded values.
        boolean deleted = configFile != null && (!configFile.exists() || configFile.delete());
        if (deleted) {
            properties.clear();
        }
        return deleted;
    }

    /**
     * 把连接服务器的地址、端口和通行证域名写进配置文件（其它已有的键保留）
     *
     * @return 是否写入成功；端口不是数字时不写入
     */
    public synchronized boolean saveServerConfig(String url, String port, String domain) {
        if (configFile == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // The port must parse as an int after trimming; a null port becomes "" and fails,
            // which also means port is non-null when trimmed below.
            Integer.parseInt(port == null ? "" : port.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // Changes go into a copy, so memory is updated only after the write succeeds and stays
        // matched with the file.
        Properties next = new Properties();
        next.putAll(properties);
        next.setProperty(KEY_SERVER_URL, url.trim());
        next.setProperty(KEY_SERVER_PORT, port.trim());
        // An empty domain keeps the pass domain stored before.
        if (!TextUtils.isEmpty(domain)) {
            next.setProperty(KEY_PASS_DOMAIN, domain.trim());
        }
        File dir = configFile.getParentFile();
        // Creates missing parent folders; if that fails, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // The whole file is rewritten from the copy, including keys this method did not set.
        try (OutputStream out = new FileOutputStream(configFile)) {
            next.store(out, "server config");
        } catch (IOException e) {
            LogUtil.e(TAG, "saveServerConfig", e);
            return false;
        }
        properties.clear();
        properties.putAll(next);
        return true;
    }

    private synchronized String get(String key, String def) {
        String value = properties.getProperty(key);
        // Missing and empty values both give the default; any other value is trimmed.
        return TextUtils.isEmpty(value) ? def : value.trim();
    }

    private int getInt(String key, int def) {
        try {
            // The default is passed as its decimal string so one parse handles both cases; a
            // stored value such as "80a" fails to parse and def is returned.
            return Integer.parseInt(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private long getLong(String key, long def) {
        try {
            return Long.parseLong(get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getServerUrl() {
        return get(KEY_SERVER_URL, DEFAULT_HOST);
    }

    public int getServerPort() {
        return getInt(KEY_SERVER_PORT, DEFAULT_SERVER_PORT);
    }

    public String getPassDomain() {
        return get(KEY_PASS_DOMAIN, DEFAULT_HOST);
    }

    public String getVcodeUrl() {
        return get("vcode_url", DEFAULT_URL + "/vcode");
    }

    public String getPubAccountUrl() {
        return get("pub_account_url", DEFAULT_URL + "/pubaccount/");
    }

    public String getShareAppUrl() {
        return get("share_app_url", DEFAULT_URL + "/appcenter/share");
    }

    public String getTodoAppUrl() {
        return get("todo_app_url", DEFAULT_URL + "/todo");
    }

    /**
     * 应用更新检查的间隔（毫秒），默认一天
     */
    public long getEnterAppUpdateInterval() {
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        return getLong("enter_app_update_interval", 24L * 60 * 60 * 1000);
    }

    public String getEappUrl() {
        return get("eapp_url", DEFAULT_URL + "/eapp/");
    }

    public String getEappAuthUrl() {
        return get("eapp_auth_url", DEFAULT_URL + "/eapp/auth");
    }

    public String getEappBindStatusUrl() {
        return get("eapp_bind_status_url", DEFAULT_URL + "/eapp/bind/status");
    }

    public String getEappBindListUrl() {
        return get("eapp_bind_list_url", DEFAULT_URL + "/eapp/bind/list");
    }

    public String getLogoAdApiUrl() {
        return get("logo_ad_api_url", DEFAULT_URL + "/ad/splash");
    }

    public String getVoipRecordApiUrl() {
        return get("voip_record_api_url", DEFAULT_URL + "/voip/record");
    }

    public String getTutorialDataUrl() {
        return get("tutorial_data_url", DEFAULT_URL + "/tutorial");
    }

    public String getFeDebugUrl() {
        return get("fe_debug_url", DEFAULT_URL + "/fe");
    }

    public String getSearchUrl() {
        return get("search_url", DEFAULT_URL + "/search");
    }

    public String getSearchMeetingsUrl() {
        return get("search_meetings_url", DEFAULT_URL + "/search/meetings");
    }

    public String getSearchUrlType() {
        return get("search_url_type", "online");
    }

    public String getSearchNoteUrl() {
        return get("search_note_url", DEFAULT_URL + "/search/note");
    }

    public String getFshareServerUrl() {
        return get("fshare_server_url", DEFAULT_URL + "/fshare");
    }

    public String getUuapServer() {
        return get("uuap_server", DEFAULT_URL + "/uuap");
    }

    public String getBosServer() {
        return get("bos_server", DEFAULT_URL + "/bos");
    }

    public String getVoipServerIp() {
        return get("voip_server_ip", DEFAULT_HOST);
    }

    public int getVoipServerPort() {
        return getInt("voip_server_port", 8000);
    }

    public String getProxyUrl() {
        return get("proxy_url", DEFAULT_URL + "/proxy");
    }

    public String getProxyAccList() {
        return get("proxy_acc_list", DEFAULT_URL + "/proxy/acclist");
    }

    public String getCorpass2Url() {
        return get("corpass2_url", DEFAULT_URL + "/corpass2/");
    }

    public String getNoteCommonUrl() {
        return get("note_common_url", DEFAULT_URL + "/note/");
    }

    public String getFileProxyUrl() {
        return get("file_proxy_url", DEFAULT_URL + "/fileproxy/");
    }

    public String getMergedMessagesUrl() {
        return get("merged_messages_url", DEFAULT_URL + "/merged-message");
    }

    /**
     * 群应用卡片状态的 topic 号
     */
    public int getGroupAppTopic() {
        // Returns 0 when the key is not configured.
        return getInt("group_app_topic", 0);
    }

    public String getFaceToFaceDomain() {
        return get("face_to_face_domain", DEFAULT_URL);
    }

    public String getNfcConfirmUrl() {
        return get("nfc_confirm_url", DEFAULT_URL + "/nfc/confirm");
    }

    public String getDeviceIdUrl() {
        return get("device_id_url", DEFAULT_URL + "/device/id");
    }

    public String getShortUrlServer() {
        return get("short_url_server", DEFAULT_URL + "/shorturl");
    }

    public String getVoiceScanAfterUrl() {
        return get("voice_scan_after_url", DEFAULT_URL + "/voice/scan");
    }
}

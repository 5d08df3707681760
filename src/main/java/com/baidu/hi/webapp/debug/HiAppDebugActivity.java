/*
 * Debug screen for loading web-app pages and switching server environments. A URL typed in the
 * edit box is either opened directly, or downloaded by ConfigDownloadThread into index.html. The
 * download result returns through a weak-reference handler to handleMessage, which then opens the
 * saved file. The navigation bar's forward button shows an environment dialog whose choice is
 * stored as files on external storage: baiduhi.txt holds key=value server settings and QA.txt
 * marks the QA set, and refreshEnvState reads the same files back to preselect the current entry.
 * The two checkboxes choose between the news and bus launch profiles, and the agent-id box
 * overrides the app key for every launch.
 */
package com.baidu.hi.webapp.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.browser.sailor.BdSailor;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.download.DownloadHandler;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.NaviBar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.hi_app_debug)
@SuppressLint("Registered")
public class HiAppDebugActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Resolved once when the class is initialized, so the application context must already be set;
     * both the download thread and handleMessage build index.html paths from it.
     */
    public static final String filesDir =
            HiApplication.context.getFilesDir().toString();
    private static final String defaultUrl = Constant.HI_APP_DEBUG_URL;
    @ViewById(R.id.input_url_edit)
    EditText inputUrlEdit;
    @ViewById(R.id.download_btn)
    Button downloadBtn;
    @ViewById(R.id.replace_btn)
    Button replaceBtn;
    @ViewById(R.id.default_dev_btn)
    Button defaultDevBtn;
    @ViewById(R.id.debug_radio_bus)
    CheckBox busRadio;
    @ViewById(R.id.debug_radio_news)
    CheckBox newsRadio;
    @ViewById(R.id.webview_ersion)
    TextView webviewVersion;

    @ViewById(R.id.et_agentid)
    EditText agentIdEdit;

    @ViewById(R.id.navibar_layout)
    NaviBar naviBar;

    String agentId;

    /**
     * Dialog preselection: 0 when baiduhi.txt is absent, 1 when it exists, 2 when QA.txt exists
     * too, as computed by refreshEnvState.
     */
    int selectedEnvIndex = 0;

    /**
     * Entry picked in the dialog, reset to -1 on each opening so that pressing OK without a pick
     * matches no switch case and changes no file.
     */
    int currentIndex = -1;

    /**
     * Ends with a separator so file names can be appended directly.
     */
    final String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    /**
     * Newline-separated key=value lines written verbatim to baiduhi.txt when the RD entry is
     * confirmed; qaConfig below plays the same role for QA.
     */
    private final String rdConfig = "serverurl=10.44.88.52\n"
            + "serverport=8464\n"
            + "passport_url=https://login-rd.example   \n"
            + "eapp_url=http://dev-server.example:8388/"
            + "gecs/\n"
            + "eapp_auth_url=http://dev-server.example:8388/eeauth/authAction\n"
            + "eapp_bind_status_url="
            + "http://dev-server.example:8388/eeauth/bindStatus\n"
            + "eapp_bind_list_url="
            + "http://dev-server.example:8388/ee/devicebindlist.html\n"
            + "pub_account_url=http://"
            + "dev-server.example:8388/client_service/\n"
            + "pass_domain=rd\ngroup_app_topic=601\n"
            + "short_url_server=http://sandbox-server.example:8004/api/hishorturl/";

    private final String qaConfig = "serverurl=10.94.42.56\n"
            + "serverport=8464\n"
            + "passport_url=https://login-qa.example\n"
            + "eapp_url=http://sandbox-"
            + "server.example:8165/gecs/\n"
            + "eapp_auth_url=http://sandbox-server.example:8165/eeauth/authAction\n"
            + "eapp_bind_status_url=http://"
            + "sandbox-server.example:8165/eeauth/bindStatus\n"
            + "eapp_bind_list_url=http://"
            + "sandbox-server.example:8165/ee/devicebindlist.html\n"
            + "pub_account_url=http://sandbox-server.example:8165/client_service/\n"
            + "pass_domain=qa\nshort_url_server="
            + "http://sandbox-server.example:8004/api/hishorturl";

    /**
     * Runs after the subclass binds the views in onViewChanged. Most views are null-checked, but
     * webviewVersion and naviBar are used directly, so the layout must contain them.
     */
    @AfterViews
    void init() {
        if (inputUrlEdit != null) {
            inputUrlEdit.setText(defaultUrl);
            // Places the cursor after the prefilled URL; the guard skips a null or empty constant.
            if (defaultUrl != null && defaultUrl.length() > 0) {
                inputUrlEdit.setSelection(defaultUrl.length());
            }
        }
        if (downloadBtn != null) {
            downloadBtn.setOnClickListener(downloadListener);
        }
        if (replaceBtn != null) {
            replaceBtn.setOnClickListener(replaceListener);
        }
        if (defaultDevBtn != null) {
            defaultDevBtn.setOnClickListener(defaultDevListener);
        }
        if (busRadio != null) {
            busRadio.setOnCheckedChangeListener(this);
        }
        if (newsRadio != null) {
            newsRadio.setOnCheckedChangeListener(this);
        }
        webviewVersion.setText(getVersionInfo());
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the files first makes the dialog open on the environment actually on
                // disk, not on the last pick.
                refreshEnvState();
                final String[] envNames = new String[]{"线上环境", "RD环境", "QA环境"};
                AlertDialog.Builder builder = new AlertDialog.Builder(HiAppDebugActivity.this);
                builder.setTitle("选择要切换的环境，然后重启APP，如未成功，多重启几次");
                builder.setSingleChoiceItems(envNames, selectedEnvIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        currentIndex = which;
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentIndex != -1) {
                            Toast.makeText(HiAppDebugActivity.this, "正在切换到" + envNames[currentIndex] + "...", Toast.LENGTH_SHORT).show();
                        }
                        // Cases 1 and 2 overwrite baiduhi.txt with the chosen settings after a
                        // storage permission check; case 0 removes both baiduhi.txt and QA.txt.
                        switch (currentIndex) {
                            case 1:
                                writeConfigFile(sdcardDir + "baiduhi.txt", rdConfig, 1);
                                break;
                            case 2:
                                writeConfigFile(sdcardDir + "baiduhi.txt", qaConfig, 2);
                                break;
                            case 0:
                                String filePath = sdcardDir + "baiduhi.txt";
                                File file = new File(filePath);
                                if (file.exists()) {
                                    if(file.delete()) {
                                        Toast.makeText(getApplicationContext(),
                                                "成功切换到线上", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                "切换失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                                //清除QA.txt配置文件
                                File qaFile = new File(sdcardDir + "QA.txt");
                                // Runs even when QA.txt is absent, in which case delete returns
                                // false and the error is still logged.
                                if(!qaFile.delete()) {
                                    LogUtil.e("HiAppDebugActivity", "delete file fail:" + qaFile.getName());
                                }
                                break;
                        }
                        // Shown after every OK press, including when nothing was picked.
                        Toast.makeText(getApplicationContext(),
                                "删除SD卡根目录下的baiduhi.txt即可重回线上环境",
                                Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        PermissionRequester.dispatchResult(requestCode, permissions, grantResults);
    }

    /**
     * Writes data to path only after the storage permission is granted; path and data are captured
     * by the callback, so they must stay effectively final. The QA.txt marker is then created for
     * envIndex 2 and removed for any other value, so refreshEnvState reads back what was chosen.
     */
    void writeConfigFile(String path, String data, final int envIndex) {
        PermissionRequester.RequestBuilder.with(HiAppDebugActivity.this).storage()
                .withCallback(new PermissionCallback() {

            @Override
            public void onPermissionGranted(int requestCode, List<String> grantedPermissions,
                                            Object[] grantedResults) {
                String sourceFilePath = path;
                try {
                    String tempData = data;
                    File oldFile = new File(sourceFilePath);
                    if (!oldFile.exists()) {
                        boolean create = oldFile.createNewFile();
                        if (!create) {
                            LogUtil.e("HiAppDebugActivity", "create file fail:" + oldFile.getName());
                        }
                    }
                    FileOutputStream fs = new FileOutputStream(oldFile);
                    try {
                        // Uses the platform default charset, unlike saveIndexHtml's explicit
                        // UTF-8.
                        byte[] buff = tempData.getBytes();
                        fs.write(buff);
                    } finally {
                        fs.close();
                    }
                    String envName = "RD";
                    String tag = "QA.txt";
                    // QA.txt marks the QA environment; it is removed for any other environment
                    File file = new File(sdcardDir + tag);
                    if (envIndex == 2) {
                        envName = "QA";
                        // An existing QA.txt is left as it is, since refreshEnvState checks only
                        // its presence.
                        if (!file.exists()) {
                            boolean create = file.createNewFile();
                            if (!create) {
                                LogUtil.e("HiAppDebugActivity", "create file fail:" + file.getName());
                            }
                            FileOutputStream fs2 = new FileOutputStream(file);
                            try {
                                byte[] buff2 = "QA".getBytes();
                                fs2.write(buff2);
                            } finally {
                                fs2.close();
                            }
                        }
                    } else {
                        if (file.exists()) {
                            boolean delete = file.delete();
                            if (!delete) {
                                LogUtil.e("HiAppDebugActivity", "delete file fail:" + file.getName());
                            }
                        }
                    }
                    Toast.makeText(getApplicationContext(),
                            "成功切换到" + envName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    System.out.println("复制单个文件操作出错");
                    // Any exception from either file skips the success toast and lands here
                    // instead.
                    Toast.makeText(getApplicationContext(), "操作文件出错", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> deniedPermissions,
                                           Object[] deniedResults, boolean[] grantedResults) {

            }
        }).setCallbackOnMain(true).check();
    }

    /**
     * Derives selectedEnvIndex from which files exist: no baiduhi.txt gives 0, baiduhi.txt alone
     * gives 1, and both files give 2; QA.txt without baiduhi.txt still gives 0.
     */
    void refreshEnvState() {
        String rootPath = sdcardDir + "baiduhi.txt";
        String QATag = sdcardDir + "QA.txt";
        File file = new File(rootPath);
        currentIndex = -1;
        if (file.exists()) {
            selectedEnvIndex = 1;
            File qaFile = new File(QATag);
            if (qaFile.exists()) {
                selectedEnvIndex = 2;
            }
        } else {
            selectedEnvIndex = 0;
        }
    }

    //打开网址
    void openUrl(@NonNull String url) {
        // Reads the agent id at call time so the latest box content is used; an empty id falls
        // back to a fixed bus key.
        agentId = agentIdEdit.getText().toString().trim();
        LogUtil.d("HiAppDebugActivity", "agentId: " + agentId);
        Intent intent = new Intent(HiAppDebugActivity.this, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("hiAppKey", !TextUtils.isEmpty(agentId) ? agentId : "baidu_bus");
        intent.putExtra("is_root", true);
        int end = url.lastIndexOf("//");
        if (end >= 0) {
            intent.putExtra("root_path", url.substring(0, end) + "/");
        }
        intent.putExtra("title", getString(R.string.bus));
        intent.putExtra("type", 2);
        startActivity(intent);
    }

    /**
     * mkdir creates only the last path level. The thread then reports back through
     * mDownloadHandler, and the result arrives later in handleMessage.
     */
    void startDownload(Context context, String url) {
        File destDir = new File(filesDir);
        if (!destDir.exists()) {
            boolean create = destDir.mkdir();
            if (!create) {
                LogUtil.e("HiAppDebugActivity", "mkdir fail: " + destDir.getName());
            }
        }
        ConfigDownloadThread downloadThread = new ConfigDownloadThread(context, url, mDownloadHandler);
        downloadThread.start();
    }

    /**
     * 展示统一HiAppActivity
     */
    boolean handleMessage(Message msg) {
        // what 2 opens the downloaded page, 3, 4 and 5 share one branch that shows msg.obj as a
        // toast, and other values are ignored; every path returns true.
        switch (msg.what) {
            case 2:
                LogUtil.d("HiAppDebugActivity", "WebApp::MSG_FINISHED");
                File entryFile = new File(filesDir, "index.html");
                if (!entryFile.exists()) {
                    Toast.makeText(this, "文件不存在！", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    // The news profile is used only when news is checked and bus is not; any other
                    // state, including both unchecked, takes the bus profile. agentId here is the
                    // value read when the download was started.
                    if (newsRadio.isChecked() && !busRadio.isChecked()) {
                        Intent intent = new Intent(HiAppDebugActivity.this,
                                HiAppActivity_.class);
                        intent.putExtra("hi_app_url", entryFile.toURI().toString());
                        intent.putExtra("hiAppKey", !TextUtils.isEmpty(agentId) ? agentId : "baidu_hi_news");
                        intent.putExtra("is_root", true);
                        intent.putExtra("title", getString(R.string.news));
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(HiAppDebugActivity.this, HiAppActivity_.class);
                        intent.putExtra("hi_app_url", entryFile.toURI().toString());
                        intent.putExtra("hiAppKey", !TextUtils.isEmpty(agentId) ? agentId : "baidu_bus");
                        intent.putExtra("is_root", true);
                        intent.putExtra("title", getString(R.string.bus));
                        intent.putExtra("type", 2);
                        startActivity(intent);
                    }
                    return true;
                }
            case 3:
            case 4:
            case 5:
                LogUtil.d("HiAppDebugActivity", "WebApp::MSG_ERROR MSG_ABORTED MSG_TIMEOUT");
                // The cast expects obj to be a String or null; null or empty text shows nothing.
                String message = (String) msg.obj;
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(HiAppDebugActivity.this, message, Toast.LENGTH_LONG).show();
                }
        }
        return true;
    }

    /**
     * Created during construction; the handler holds the activity only weakly, so a download
     * thread finishing after the activity is gone does not keep it alive.
     */
    private final DownloadHandler mDownloadHandler = new ActivityHandler(this);

    /**
     * 自定义handler防止内存泄漏
     */
    private static class ActivityHandler extends DownloadHandler {
        private final WeakReference<HiAppDebugActivity> activityRef;

        ActivityHandler(HiAppDebugActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Base handling runs first for every message; the activity's own handling follows only
            // while the activity is still reachable, otherwise the message gets no activity
            // handling.
            super.handleMessage(msg);
            HiAppDebugActivity activity = this.activityRef.get();
            if (activity != null) {
                if (!activity.handleMessage(msg)) {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Opens the typed URL directly, with no download step.
     */
    private final View.OnClickListener replaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            agentId = agentIdEdit.getText().toString().trim();
            LogUtil.d("HiAppDebugActivity", "agentId: " + agentId);

            String url = "";
            if (inputUrlEdit != null) {
                url = inputUrlEdit.getText().toString();
            }
            // The news launch passes no title or root_path; only the bus launch sets them.
            if (newsRadio.isChecked() && !busRadio.isChecked()) {
                Intent intent = new Intent(HiAppDebugActivity.this,
                        HiAppActivity_.class);
                intent.putExtra("hi_app_url", url);
                intent.putExtra("hiAppKey", !TextUtils.isEmpty(agentId) ? agentId : "baidu_hi_news");
                intent.putExtra("is_root", true);
                intent.putExtra("type", 0);
                startActivity(intent);
            } else {
                Intent intent = new Intent(HiAppDebugActivity.this, HiAppActivity_.class);
                intent.putExtra("hi_app_url", url);
                intent.putExtra("hiAppKey", !TextUtils.isEmpty(agentId) ? agentId : "baidu_bus");
                intent.putExtra("is_root", true);
                // With end at -1 the whole URL is kept, so an empty box yields root_path '/' and
                // page.html yields page.html/.
                int end = url.lastIndexOf("//");
                intent.putExtra("root_path",
                        url.substring(0, end == -1 ? url.length() : end) + "/");
                intent.putExtra("title", getString(R.string.bus));
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        }
    };

    /**
     * Goes through openUrl, so the agent-id box still applies to the fixed demo page.
     */
    private final View.OnClickListener defaultDevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = "http://demo-server.example:8080/hi-js-demo/index_demo.html";
            openUrl(url);
        }
    };

    private final View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stored in the field because handleMessage reads it later, when the download
            // completes.
            agentId = agentIdEdit.getText().toString().trim();
            LogUtil.d("HiAppDebugActivity", "agentId: " + agentId);

            String url = "";
            if (inputUrlEdit != null) {
                url = inputUrlEdit.getText().toString();
            }
            startDownload(HiAppDebugActivity.this, url);
        }
    };

    /**
     * Opens the url extra of a received broadcast through openUrl, ignoring null or empty values.
     */
    private final BroadcastReceiver urlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
            }
        }
    };

    /**
     * Keeps the two checkboxes exclusive: checking one clears the other. Unchecking one does not
     * check the other, so both can end up clear, which the launch code treats as bus. The nested
     * setChecked calls re-enter this listener, but an unchecked event or an unchanged state
     * triggers nothing further.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.debug_radio_bus) {
            if (isChecked) {
                newsRadio.setChecked(false);
                busRadio.setChecked(true);
            }
        } else if (compoundButton.getId() == R.id.debug_radio_news) {
            if (isChecked) {
                busRadio.setChecked(false);
                newsRadio.setChecked(true);
            }
        }
    }

    /**
     * Joins the browser engine's two version names into one label for the version text view.
     */
    private String getVersionInfo() {
        return "ZeusVersion:"
                + BdSailor.getInstance().getZeusVersionName() + " "
                + "SDKVersion"
                + BdSailor.getInstance().getSDKVersionName();
    }

}

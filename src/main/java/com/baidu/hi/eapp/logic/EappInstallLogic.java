/*
 * Installs an enterprise app by agent id. installEapp posts the id to the add-app URL, checks that
 * the returned entity carries the same id, and then dispatchByState branches on the app mode.
 * Modes 2 and 4 start a FileDownloadTask whose listener, downloadCallback, gets the agent id back
 * as its task id; a received zip is unzipped through FileOperator, while a mode 4 download is set
 * to state 5 as soon as it arrives. Mode 1 is set to state 5 at once, and mode 3 either finds the
 * installed package or opens its URL. dispatchByState, startDownload, onReceive, onFail and
 * downloadAndUnzip act only while ActiveEappManager still holds the agent, and most failure paths
 * remove it, post ChangeStateEvent with state 0 and show a toast.
 */
package com.baidu.hi.eapp.logic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappAndPublicComplexJsonEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.event.GetAllEappEvent;
import com.baidu.hi.eapp.event.UpdateProgressEvent;
import com.baidu.hi.file.config.FileStatus;
import com.baidu.hi.file.cache.FileOperationCallback;
import com.baidu.hi.file.cache.FileOperator;
import com.baidu.hi.j.download.DownloadListener;
import com.baidu.hi.j.download.DownloadManager;
import com.baidu.hi.j.download.FileDownloadTask;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; the DownloadManager and downloadCallback belong to the one instance,
 * so every download started here reports to the same listener.
 */
public class EappInstallLogic {
    private static volatile EappInstallLogic instance;

    /**
     * Built from HiApplication.context when the class is first initialised, so that context must
     * already be set by then; mode 2 zips land here as agentId.zip, e.g. agent 42 gives the files
     * dir plus /temp/42.zip.
     */
    private static final String TEMP_DIR = HiApplication.context.getFilesDir() + "/temp";

    /**
     * Target folder for the .apk files that startDownload fetches for every mode other than 2,
     * e.g. agent 42 gives the files dir plus /app/plugin/42.apk.
     */
    private static final String PLUGIN_DIR = HiApplication.context.getFilesDir() + "/app/plugin";

    /**
     * Set on every FileDownloadTask by startDownload. The task id passed there is the agent id, so
     * each callback's taskId is the agent id and can key ActiveEappManager and EappDBUtil
     * directly.
     */
    private final DownloadListener<Long> downloadCallback = new DownloadListener<Long>() {
        @Override
        public void onStart(Long taskId, String title, int contentLength) {
            // The zero id is ignored; for any other id the switch has only a default branch, so
            // nothing else happens.
            if (taskId == 0) {
                return;
            }
            switch (contentLength) {
                default:
                    break;
            }
        }

        @Override
        public void onProgress(Long taskId, String title, int progress) {
            // Records the progress on the active entry and then broadcasts it with
            // UpdateProgressEvent; unlike the other callbacks, this one does not check that the
            // agent is still active.
            ActiveEappManager.getInstance().setAgentProgress(taskId, progress);
            HiApplication.getInstance()
                    .postBusEvent(new UpdateProgressEvent(taskId, 3, progress));
        }

        @Override
        public void onReceive(Long taskId, String title, String fileName) {
            // A download whose agent was removed from ActiveEappManager in the meantime, by a
            // cancel or a failure, is ignored here.
            if (ActiveEappManager.getInstance().hasActiveEapp(taskId)) {
                EappEntity eappDbEntity = (EappEntity) EappDBUtil.getInstance().get(taskId.longValue());
                // A mode 4 download is an .apk that is not unzipped, so receipt alone moves the DB
                // row and the active state to 5 and drops the agent from the active set; every
                // other mode goes on to downloadAndUnzip.
                if (eappDbEntity.getAppMode() == 4) {
                    EappDBUtil.getInstance().setEappState(taskId, 5);
                    ActiveEappManager.getInstance().setActiveEappState(taskId, 5);
                    ActiveEappManager.getInstance().removeEapp(taskId);
                    HiApplication.getInstance().postBusEvent(new ChangeStateEvent(taskId, 5));
                } else {
                    downloadAndUnzip(taskId);
                }
            }
        }

        @Override
        public void onFail(Long taskId, String title, int error) {
            // Cleans up only while the agent is still active and its id is non-zero: its active
            // entry, agent state and progress bar are removed one by one, state 0 is posted, the
            // toast runs on the main thread and the partial zip is deleted.
            if (ActiveEappManager.getInstance().hasActiveEapp(taskId) && taskId != 0) {
                ActiveEappManager.getInstance().removeActiveEapp((taskId));
                ActiveEappManager.getInstance().removeAgentState((taskId));
                ActiveEappManager.getInstance().removeProgressBar((taskId));
                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(taskId, 0));
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HiApplication.context, R.string.download_eapp_fail, Toast.LENGTH_LONG)
                                .show();
                    }
                });
                deleteZipFile(taskId + "");
            }
        }

        @Override
        public void onFinished(Long taskId, String title, boolean success) {
            // Runs for every finished task, successful or not; deleteZipFile only touches
            // TEMP_DIR/agentId.zip and skips mode 1 apps, so a downloaded .apk in PLUGIN_DIR is
            // left in place.
            deleteZipFile(taskId + "");
        }

    };


    private EappInstallLogic() {
    }

    /**
     * Both startDownload and cancelDownload go through this single DownloadManager.
     */
    private final DownloadManager downloader = new DownloadManager();

    /**
     * Double-checked locking; because the field is volatile, other threads see the fully
     * constructed instance once it is assigned.
     */
    public static EappInstallLogic getInstance() {
        if (instance == null) {
            synchronized (EappInstallLogic.class) {
                if (instance == null) {
                    instance = new EappInstallLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; the result arrives later through bus events, DB updates and toasts.
     */
    public void installEapp(final long agentId) {
        fetchEappInfoAndInstall(agentId);
    }

    /**
     * 请求网络
     *
     * @param agentId Eapp的Id
     */
    private void fetchEappInfoAndInstall(long agentId) {
        // Id 0 is dropped before any request, and the caller gets no event or toast for it.
        if (agentId == 0) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // A put failure is only printed, and the request is still sent.
            jsonObject.put("agent_id", agentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClientManager.getInstance().postJsonObject(EappLogic.ADD_APP_URL, jsonObject,
                null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        //空值，已经不符合当前App的添加条件
                        if (TextUtils.isEmpty(response)) {
                            // On an empty response the agent is removed from the active set and a
                            // toast is shown; no ChangeStateEvent is posted on this path.
                            ActiveEappManager.getInstance().removeEapp(agentId);
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HiApplication.context, R.string.eapp_install_fail,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            //解析JSON
                            EappAndPublicComplexJsonEntity entity = JSON.parseObject(response,
                                    EappAndPublicComplexJsonEntity.class);
                            // The reply is turned into an EappEntity and accepted only if its
                            // agent id equals the requested one; e.g. asking for 42 and getting
                            // back 43 takes the else branch, which resets the agent.
                            EappEntity eappDbEntity = EappLogic.getInstance().toEappEntity(entity);
                            //目前的添加条件
                            if (agentId == eappDbEntity.getAgentId()) {
                                //启动下载并分发逻辑
                                dispatchByState(eappDbEntity);
                            } else {
                                //否则重置状态，并取消此应用
                                ActiveEappManager.getInstance().removeEapp(agentId);
                                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(agentId,
                                        0));
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HiApplication.context, R.string.eapp_install_fail,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void fail(int failCode, String failMsg) {
                        // An HTTP failure gets the same reset as an id mismatch: the agent is
                        // removed from the active set, state 0 is posted and a toast is shown.
                        ActiveEappManager.getInstance().removeEapp(agentId);
                        HiApplication.getInstance().postBusEvent(new ChangeStateEvent(agentId,
                                0));
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, R.string.eapp_install_fail,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }


    /**
     * 按照不同类型来处理
     *
     * @param eappDbEntity eapp的数据实体
     */
    void dispatchByState(EappEntity eappDbEntity) {
        //如果此应用正在进行或者已经完成安装
        if (ActiveEappManager.getInstance().hasActiveEapp(eappDbEntity.getAgentId())) {
            // Only agents still in ActiveEappManager reach here, so if the agent was removed while
            // the request ran, nothing changes. Modes 1 to 4 each save the entity to the DB before
            // posting any events.
            switch (eappDbEntity.getAppMode()) {
                //如果是第一种Eapp,不可下载
                case 1:
                    //设置客户端状态
                    eappDbEntity.setState(5);

                    // Mode 1 has no download: the entity is saved with state 5, the active state
                    // mirrors it, and the agent leaves the active set straight away.
                    EappDBUtil.getInstance().saveEapp(eappDbEntity);
                    ActiveEappManager.getInstance().setActiveEappState(eappDbEntity.getAgentId(),
                            eappDbEntity.getState());

                    //发送改变状态的请求
                    HiApplication.getInstance().postBusEvent(
                            new ChangeStateEvent(eappDbEntity.getAgentId(), 5));

                    //至此，本下载流程正常结束，需要移除ActiveEapp
                    ActiveEappManager.getInstance().removeEapp(eappDbEntity.getAgentId());
                    EappLogic.getInstance().saveMd5("");
                    HiApplication.getInstance().postBusEvent(new GetAllEappEvent());
                    break;
                //如果是第二种Eapp,下载zip包
                case 2:
                    //设置客户端状态
                    eappDbEntity.setState(1);
                    //更新数据库
                    EappDBUtil.getInstance().saveEapp(eappDbEntity);
                    //更新正在下载的任务列队
                    ActiveEappManager.getInstance().setActiveEappState(eappDbEntity.getAgentId(),
                            eappDbEntity.getState());
                    //发送渲染广播
                    EappLogic.getInstance().saveMd5("");
                    HiApplication.getInstance().postBusEvent(new GetAllEappEvent());
                    //启动下载
                    if (!EappInstallLogic.getInstance().startDownload(eappDbEntity)) {
                        //至此，本下载流程失败，回退状态，并移除正在下载列队
                        ActiveEappManager.getInstance().removeEapp(eappDbEntity.getAgentId());
                        // Reached when startDownload returns false, for example when there is no
                        // DB row; the agent leaves the active set and state 0 is posted, while the
                        // DB row keeps the state 1 saved above.
                        HiApplication.getInstance().postBusEvent(
                                new ChangeStateEvent(eappDbEntity.getAgentId(), 0));
                        //弹出Toast提示
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, R.string.download_eapp_fail, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    break;
                //如果是第三种Eapp,独立安装的应用
                case 3:
                    //设置客户端状态
                    eappDbEntity.setState(1);
                    //更新数据库
                    EappDBUtil.getInstance().saveEapp(eappDbEntity);
                    //更新正在下载的任务列队
                    ActiveEappManager.getInstance().setActiveEappState(eappDbEntity.getAgentId(),
                            eappDbEntity.getState());

                    EappLogic.getInstance().saveMd5("");

                    //发送渲染广播
                    HiApplication.getInstance().postBusEvent(new GetAllEappEvent());
                    //发送改变状态
                    HiApplication.getInstance().postBusEvent(
                            new ChangeStateEvent(eappDbEntity.getAgentId(), 1));


                    //如果本机已经安装了此App,直接转到安装成功状态
                    if (isPackageInstalled(HiApplication.context, eappDbEntity.getPackageName())) {
                        // When isPackageInstalled finds the package, the market is skipped and the
                        // DB row and active state go straight to 5. In neither branch is the agent
                        // removed from the active set.
                        EappDBUtil.getInstance().setEappState(eappDbEntity.getAgentId(),
                                5);
                        ActiveEappManager.getInstance()
                                .setActiveEappState(eappDbEntity.getAgentId(), 5);

                        HiApplication.getInstance().postBusEvent(
                                new ChangeStateEvent(eappDbEntity.getAgentId(), 5));
                    } else {
                        //如果本机没有安装此App，转至应用市场的下载页面
                        goToAppMarket(eappDbEntity.getAppUrl());

                    }
                    break;
                //如果是第四种Eapp,下载插件包
                case 4:
                    //设置客户端状态
                    eappDbEntity.setState(1);
                    //更新数据库
                    EappDBUtil.getInstance().saveEapp(eappDbEntity);
                    //更新正在下载的任务列队
                    ActiveEappManager.getInstance().setActiveEappState(eappDbEntity.getAgentId(),
                            eappDbEntity.getState());

                    EappLogic.getInstance().saveMd5("");
                    //发送渲染广播
                    HiApplication.getInstance().postBusEvent(new GetAllEappEvent());
                    //启动下载
                    if (!EappInstallLogic.getInstance().startDownload(eappDbEntity)) {
                        //至此，本下载流程失败，回退状态，并移除正在下载列队
                        ActiveEappManager.getInstance().removeEapp(eappDbEntity.getAgentId());
                        HiApplication.getInstance().postBusEvent(
                                new ChangeStateEvent(eappDbEntity.getAgentId(), 0));
                        //弹出Toast提示
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, R.string.download_eapp_fail, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    break;
                //其他情况不支持，回退到初始状态
                default:
                    //回退客户端状态
                    ActiveEappManager.getInstance().setActiveEappState(eappDbEntity.getAgentId(),
                            0);
                    //至此，本下载流程失败，移除正在下载列队
                    ActiveEappManager.getInstance().removeEapp(eappDbEntity.getAgentId());
                    // Unknown modes, e.g. 0 or 5, only reset the active state to 0 and drop the
                    // agent; the DB row is not written.
                    HiApplication.getInstance().postBusEvent(
                            new ChangeStateEvent(eappDbEntity.getAgentId(), 0));
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HiApplication.context, R.string.eapp_not_supported, Toast.LENGTH_LONG).show();
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Returns whether the download was handed to the downloader. When the agent is no longer
     * active it returns true without starting anything, so dispatchByState skips its failure path;
     * a missing DB row returns false.
     */
    public boolean startDownload(EappEntity entity) {
        // 任务不在active里面，直接返回
        if (!ActiveEappManager.getInstance().hasActiveEapp(entity.getAgentId())) {
            return true;
        }

        EappEntity eappDbEntity = (EappEntity) EappDBUtil.getInstance()
                .get(entity.getAgentId());
        if (eappDbEntity != null) {
            FileDownloadTask fileDownloadTask;

            // Mode 2 downloads agentId.zip into TEMP_DIR, where downloadAndUnzip later reads it;
            // any other mode downloads agentId.apk into PLUGIN_DIR. The URL comes from the DB row
            // rather than the passed entity; e.g. agent 42 in mode 4 gives the title eapp@42 and
            // the file PLUGIN_DIR/42.apk.
            if (entity.getAppMode() == 2) {
                fileDownloadTask = new FileDownloadTask<>(entity.getAgentId(),
                        "eapp@" + entity.getAgentId(),
                        eappDbEntity.getAppUrl(), entity.getAgentId() + ".zip", TEMP_DIR);
            } else {
                fileDownloadTask = new FileDownloadTask(entity.getAgentId(),
                        "eapp@" + entity.getAgentId(),
                        eappDbEntity.getAppUrl(), entity.getAgentId() + ".apk",
                        PLUGIN_DIR);
            }

            // Because the agent id is the task id, every callback on downloadCallback can map
            // straight back to the agent.
            fileDownloadTask.setListener(downloadCallback);
            return downloader.download(fileDownloadTask);
        }
        return false;
    }

    public void cancelDownload(EappEntity entity) {
        // Reads the DB row to get the app URL, which is the key handed to
        // downloader.cancelDownload; with no row, nothing is cancelled. Active state and the UI
        // are not touched here.
        EappEntity eappDbEntity = (EappEntity) EappDBUtil.getInstance().get(entity.getAgentId());

        if (eappDbEntity != null) {
            String key = eappDbEntity.getAppUrl();
            downloader.cancelDownload(key);
        }
    }

    /**
     * Deletes TEMP_DIR/agentId.zip only when the DB row exists and its mode is not 1; a missing
     * file is not an error, and a failed delete is only logged.
     */
    void deleteZipFile(String agentId) {

        EappEntity appDbEntity = (EappEntity) EappDBUtil.getInstance().get(agentId);
        if (appDbEntity != null && appDbEntity.getAppMode() != 1) {
            File zipDelete = new File(TEMP_DIR + "/" + agentId + ".zip");
            if (zipDelete.exists() && !zipDelete.delete()) {
                LogUtil.e("EappSearchAndDownloadLogic", "delete file failed:" + zipDelete.getName());
            }
        }
    }

    /**
     * Called after a failed unzip with the path stored in the DB row; File.delete removes only a
     * file or an empty directory, and a failure is logged, not thrown.
     */
    void deleteFile(String filePath) {
        // 解压失败删除已经解开的文件
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
            LogUtil.e("EappSearchAndDownloadLogic", "delete file failed:" + file.getName());
        }
    }

    /**
     * Runs in two asynchronous steps: requestWebAppRoot yields a target path for this user's imid
     * and the agent, then decompressFile unpacks TEMP_DIR/agentId.zip into it. That path is stored
     * as ea_path with ea_state 5 only if the agent is still active when the unzip ends.
     */
    void downloadAndUnzip(final long agentId) {
        final String zipPath = TEMP_DIR + "/" + agentId + ".zip";
        //只处理仍在进行中的安装任务
        if (ActiveEappManager.getInstance().hasActiveEapp(agentId)) {
            FileOperator.getInstance().requestWebAppRoot(HiApplication.context, AccountUtil.getInstance().getImid(),
                    "" + agentId,
                    new FileOperationCallback() {
                        @Override
                        public void onFailure(FileStatus status, String cookie) {
                            // When the root lookup fails, the agent is reset to state 0 and its
                            // zip is removed before the toast.
                            ActiveEappManager.getInstance().removeEapp(agentId);
                            HiApplication.getInstance().postBusEvent(new ChangeStateEvent(agentId, 0));
                            deleteZipFile(agentId + "");
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HiApplication.context,
                                            R.string.eapp_unzip_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final String html) {
                            FileOperator.getInstance().decompressFile(zipPath, html, true,
                                    new FileOperationCallback() {
                                        @Override
                                        public void onSuccess(String cookie) {
                                            // The agent may have been removed while the unzip ran,
                                            // and in that case the DB row is left as it was.
                                            // Otherwise updateField writes ea_state and ea_path on
                                            // the row whose _id is the agent id, the three active
                                            // entries are dropped one by one, and the zip is
                                            // deleted.
                                            if (ActiveEappManager.getInstance().getActiveEapp(agentId) != null) {
                                                ContentValues values = new ContentValues();
                                                values.put("ea_state", 5);
                                                values.put("ea_path", html);
                                                EappDBUtil.getInstance()
                                                        .updateField(values, "_id", agentId);
                                                ActiveEappManager.getInstance()
                                                        .setActiveEappState(agentId, 5);
                                                HiApplication.getInstance()
                                                        .postBusEvent(new ChangeStateEvent(agentId, 5));

                                                ActiveEappManager.getInstance().removeActiveEapp(agentId);
                                                ActiveEappManager.getInstance().removeAgentState(agentId);
                                                ActiveEappManager.getInstance().removeProgressBar(agentId);
                                                deleteZipFile(agentId + "");
                                            }
                                        }

                                        @Override
                                        public void onFailure(FileStatus status, String cookie) {
                                            //解压失败
                                            boolean active = ActiveEappManager.getInstance().hasActiveEapp(agentId);
                                            EappEntity eappDbEntity = (EappEntity) EappDBUtil.getInstance().get(agentId);
                                            deleteZipFile(agentId + "");
                                            if (eappDbEntity != null) {
                                                deleteFile(eappDbEntity.getPath());
                                            }
                                            if (active) {
                                                ActiveEappManager.getInstance().removeEapp(agentId);
                                                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(agentId, 0));
                                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(HiApplication.context,
                                                                R.string.eapp_unzip_fail, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * 检测此包名的应用是否在本机存在
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 是否安装app
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        // A null context or an empty package name returns false without asking the package
        // manager.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Scans every installed package and compares names ignoring case, so com.Foo.app matches
        // com.foo.app; the cost grows with the number of installed packages.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void goToAppMarket(String appUrl) {
        //如果手机能处理此链接的话，跳转至下载页面
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(appUrl);
        intent.setData(content_url);
        // The activity is started from the application context, not from an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // resolveActivity returns null when no installed activity can view this URI; in that case
        // a toast is shown instead of starting anything.
        if (intent.resolveActivity(HiApplication.context.getPackageManager()) != null) {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HiApplication.context.startActivity(intent);
                }
            });
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HiApplication.context, R.string.eapp_download_fail_by_no_brower, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }
}

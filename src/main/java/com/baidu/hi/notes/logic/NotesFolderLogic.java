/*
 * Fetches the note folder list from the server and creates new folders, reporting results as bus
 * events. fetchDirList asks for the first page (sortType 3, pageSize 30) and posts whatever the
 * server returns. createDir builds a folder on a pool thread, stamped with server time, and posts
 * it to the create endpoint; on code 200 the server's dirId replaces the provisional one, the
 * folder is saved locally and an update event is posted. Failures are only logged.
 */
package com.baidu.hi.notes.logic;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.notes.bean.NotesDirEntity;
import com.baidu.hi.notes.bean.NotesDirListEntity;
import com.baidu.hi.notes.otto.NotesDirListOtto;
import com.baidu.hi.notes.otto.NotesDirUpdateOtto;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

/**
 * 记事本目录logic类，负责获取目录列表和新建目录
 */
public class NotesFolderLogic {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NotesFolderLogic sInstance;

    private NotesFolderLogic() {
    }

    public static NotesFolderLogic getInstance() {
        if (sInstance == null) {
            synchronized (NotesFolderLogic.class) {
                if (sInstance == null) {
                    sInstance = new NotesFolderLogic();
                }
            }
        }
        return sInstance;
    }

    public void fetchDirList(Context context) {
        // All-zero arguments mean no paging fields are sent, so the first page is requested.
        fetchDirListPage(context, 0L, 0L, 0L, 0L);
    }

    /**
     * 获取远程目录分页数据，参数全部非0时才作为分页条件
     * @param lastSyncTime 上次同步时间
     * @param sessionId sessionId
     * @param lastDirType 上一个目录类型
     * @param lastDirId 上一个目录ID
     */
    private void fetchDirListPage(Context context, long lastSyncTime, final long sessionId,
                                  final long lastDirType, final long lastDirId) {
        JSONObject object = new JSONObject();
        object.put("sortType", Integer.valueOf(3));
        object.put("pageSize", Integer.valueOf(30));

        // Paging fields are sent only when all four are non-zero; any zero makes this a first-page
        // request.
        if (lastSyncTime != 0L && sessionId != 0L && lastDirType != 0L && lastDirId != 0L) {
            object.put("lastSyncTime", Long.valueOf(lastSyncTime));
            object.put("sessionId", Long.valueOf(sessionId));
            object.put("lastDirType", Long.valueOf(lastDirType));
            object.put("lastDirId", Long.valueOf(lastDirId));
        }
        HttpClientManager.getInstance().postFastJson(Constant.NOTE_API_BASE_URL + "note/dir/get", object, null,
                new HttpCallback() {
                    @Override
                    public void receive(String data) {
                        LogUtil.D("NotesFolderLogic", "--dirListGet--onSuccess--" + data);
                        // The parsed body is posted as-is, with no check of a result code.
                        NotesDirListEntity entitys = JSONObject.parseObject(data, NotesDirListEntity.class);
                        HiApplication.getInstance().postBusEvent(new NotesDirListOtto(entitys));
                    }

                    @Override
                    public void fail(int statusCode, String desc) {
                        // Only logs; no event is posted, so listeners get nothing on failure.
                        LogUtil.E("NotesFolderLogic", "--dirListGet--onFailure--" + statusCode);
                    }
                });
    }

    /**
     * 新建文件夹
     *
     * @param dirName 文件夹名称
     */
    public void createDir(final Context context, final String dirName) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NotesDirEntity dirEntity = new NotesDirEntity();
                // The server time doubles as the provisional dirId and updateTime until the server
                // reply supplies the real id.
                dirEntity.setCreateTime(ServerTimeLogic.getInstance().getServerTime());
                dirEntity.setDirId(dirEntity.getCreateTime());
                dirEntity.setUpdateTime(dirEntity.getCreateTime());
                dirEntity.setDirName(dirName);
                createDirOnServer(context, dirEntity);
            }
        });
    }

    /**
     * 同步到服务器
     *
     * @param dirEntity 数据实体
     */
    void createDirOnServer(final Context context, final NotesDirEntity dirEntity) {
        JSONObject object = new JSONObject();
        object.put("dirName", dirEntity.getDirName());
        object.put("createTime", Long.valueOf(dirEntity.getCreateTime()));
        HttpClientManager.getInstance().postFastJson(Constant.NOTE_API_BASE_URL + "note/dir/create", object, null,
                new HttpCallback() {
                    @Override
                    public void receive(String data) {
                        LogUtil.D("NotesFolderLogic", "--createDir--onSuccess--" + data);
                        JSONObject responseEntity = JSONObject.parseObject(data);
                        int code = responseEntity.getInteger("code");
                        // Here 200 means success, unlike the search reply where 0 does.
                        if (code == 200) {
                            long dirId = responseEntity.getLong("dirId");
                            // 拿到dirId，更新本地数据库
                            dirEntity.setDirId(dirId);
                            // The folder is saved only after its dirId comes from the server.
                            NoteDirLogic.getInstance().saveDir(dirEntity);
                            HiApplication.getInstance().postBusEvent(new NotesDirUpdateOtto(dirEntity));
                        } else {
                            // Non-200 codes go to fail, which only logs; the folder is neither
                            // saved nor announced.
                            fail(code, null);
                        }
                    }

                    @Override
                    public void fail(int statusCode, String desc) {
                        LogUtil.E("NotesFolderLogic", "--createDir--onFailure--" + statusCode);
                    }
                });
    }
}

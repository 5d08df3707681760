/*
 * Keeps a local database of notes in step with a note server and drives the note editor, viewer
 * and sharing screens. Edits are written locally first and flagged unsynced, then pushed with
 * blocking HTTP calls on pool threads; syncAllList replays pending deletes, creates and updates in
 * that order, and mergeNotes folds each server list page back into the database. The shared
 * syncingIds list stops two tasks from syncing the same local id at once, and a conflicting local
 * copy is renamed and re-uploaded as a new note. Chat messages and links become HTML notes whose
 * attachments move through NoteFileProxy. Results reach the UI through bus events and JavaScript
 * calls into the editor page.
 */
package com.baidu.hi.notes.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.NoteFileDetailActivity;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.ShareNoteMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareNoteEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesChatSourceEntity;
import com.baidu.hi.notes.bean.NotesCreateEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.bean.NotesListResponseEntity;
import com.baidu.hi.notes.message.MessageNoteAnalysisUtil;
import com.baidu.hi.notes.message.MsgRequestCommand;
import com.baidu.hi.notes.otto.DeleteNotesOtto;
import com.baidu.hi.notes.otto.GetDataFromServerFailEvent;
import com.baidu.hi.notes.otto.NotesDetailOtto;
import com.baidu.hi.notes.otto.NotesEditPanelOtto;
import com.baidu.hi.notes.otto.NotesListOtto;
import com.baidu.hi.notes.otto.NotesUpdateOtto;
import com.baidu.hi.notes.otto.PicsSelectedOttoEvent;
import com.baidu.hi.notes.otto.UpdateFileOpStatusOttoEvent;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.notes.otto.VideoThumbnailOtto;
import com.baidu.hi.notes.ui.NoteEditActivity;
import com.baidu.hi.notes.ui.NotesListActivity;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.ShareMultiActionReportUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.mail.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * 随处记-笔记相关的处理
 */
public class NotesLogic {

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly built instance.
     */
    private static volatile NotesLogic instance;

    /**
     * Folder name for the note being shown. openSharedNote sets it to the share id, getNoteDetail
     * clears it, and every reader goes through getNoteDirName, which falls back to "data".
     */
    private String noteDirName;
    /**
     * Chat message that carried the shared-note link, saved by openSharedNote; shareCurrentNote
     * forwards this message rather than the note itself.
     */
    private ChatInformation chatInformation;

    private NotesLogic() {
    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * threads that both passed the first check from building two objects.
     */
    public static NotesLogic getInstance() {
        if (instance == null) {
            synchronized (NotesLogic.class) {
                if (instance == null) {
                    instance = new NotesLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Note currently open in the editor. getNoteDetail uses it in place of a database lookup
     * whenever it is non-null, even if its id differs from the requested one, while shareNoteById
     * uses it only when the ids match; getSharedNote sets it to the fetched shared note.
     */
    NoteDetailsEntity currentNote = null;

    public NoteDetailsEntity getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(NoteDetailsEntity currentNote) {
        this.currentNote = currentNote;
    }

    /**
     * 正在同步的笔记ID
     */
    final List<Integer> syncingIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs one full push of pending local changes on a pool thread: deletes first, then creates
     * for notes with no server id, then updates. Each step reads its list from the database when
     * it begins, so a note created in step two is seen by step three only if the database still
     * reports it as unsynced.
     */
    public void syncAllList() {
        LogUtil.D(TAG, "Note::syncAllList");

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Holding the class lock makes whole sync passes run one at a time; the same lock
                // also guards getInstance, which only takes it briefly.
                synchronized (NotesLogic.class) {
                    //1.先同步删除
                    List<NoteDetailsEntity> deletedList = NoteDbLogic.getInstance().getDeletedNotes();
                    for (NoteDetailsEntity noteId : deletedList) {
                        LogUtil.D(TAG, "Note::同步删除--" + noteId);
                        // A note whose local id is already in syncingIds is being pushed by
                        // another task, so this pass skips it and leaves it for a later pass.
                        if (!syncingIds.contains(noteId.getId())) {
                            syncingIds.add(noteId.getId());
                            deleteNoteSync(noteId.getId(), false);
                            // The Integer cast selects List.remove(Object); without it remove(int)
                            // would treat the id as an index and remove the wrong entry or throw.
                            syncingIds.remove((Integer) noteId.getId());
                        }
                    }
                    //获取没有笔记本ID的笔记，同步新建
                    List<NoteDetailsEntity> noteIdEmpty = NoteDbLogic.getInstance().getNotesWithoutNoteId();
                    // Notes with no server noteId have never been created remotely; uploadNewNote
                    // creates them and stores the returned noteId.
                    for (NoteDetailsEntity noteId : noteIdEmpty) {
                        LogUtil.D(TAG, "Note::同步新建--" + noteId);
                        if (!syncingIds.contains(noteId.getId())) {
                            syncingIds.add(noteId.getId());
                            uploadNewNote(noteId);
                            syncingIds.remove((Integer) noteId.getId());
                        }
                    }
                    //2.再同步更新
                    List<NoteDetailsEntity> notSynced = NoteDbLogic.getInstance().getUnsyncedNotes();
                    for (NoteDetailsEntity noteId : notSynced) {
                        LogUtil.D(TAG, "Note::同步更新--" + noteId);
                        if (!syncingIds.contains(noteId.getId())) {
                            syncingIds.add(noteId.getId());
                            updateNoteSync(noteId);
                            syncingIds.remove((Integer) noteId.getId());
                        }
                    }
                }
            }
        });
    }

    /**
     * 分页获取笔记列表(同步至本地数据库)
     *
     * @param pageNum      发送的页面编号
     * @param sessionId    当前展示笔记列表的sessionID，首次加载时不需要传
     * @param beginId      位置索引
     * @param currentNotes 本地已有的笔记列表
     */
    public void getNotesList(int pageNum, long sessionId, final long beginId, List<NoteDetailsEntity> currentNotes) {
        LogUtil.d(TAG, "Note::" + "getNotesList pageNmu:" + pageNum + " sessionId:" +
                sessionId + " beginId:" + beginId);

        final JSONObject requestJson = new JSONObject();
        try {
            // A fixed page of 30 notes per request.
            requestJson.put("pageSize", 30);
            requestJson.put("clientType", 1);
            // Paging fields are sent only when both are non-zero, so a call with either one at 0
            // asks for the first page.
            if (sessionId != 0 && beginId != 0) {
                requestJson.put("sessionId", sessionId);
                requestJson.put("beginId", beginId);
            }

            if (currentNotes != null) {
                JSONArray noteItems = new JSONArray();
                for (NoteDetailsEntity noteInfoItem : currentNotes) {
                    JSONObject itemValue = new JSONObject();
                    // Local-only notes (noteId 0) are left out; the server only needs to know the
                    // noteId and modifyTime of copies it already has, and local-only notes reach
                    // it through syncAllList.
                    if (noteInfoItem.getNoteId() != 0) { // 只传服务器的
                        itemValue.put("noteId", noteInfoItem.getNoteId());
                        itemValue.put("lastModifyTime", noteInfoItem.getModifyTime());
                        noteItems.add(itemValue);
                    }
                }
                requestJson.put("items", noteItems);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "Note::getNotesList", e);
        }
        LogUtil.D(TAG, "Note::" + "getNotesList param:" + requestJson);

        HttpClientManager.getInstance().postFastJson(Constant.NOTE_SERVER_URL + "note/list/get",
                requestJson, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        LogUtil.D(TAG, "Note::" + "getNotesList onSuccess");
                        NotesListResponseEntity responseEntity = JSONObject.parseObject(response, NotesListResponseEntity.class);
                        // Both 200 and 201 are merged; mergeNotes passes "code == 201" on as the
                        // fourth NotesListOtto argument. Any other code is routed into fail.
                        if (responseEntity.getCode() == 200 || responseEntity.getCode() == 201) {
                            //合并服务器返回结果
                            mergeNotes(responseEntity);
                        } else {
                            fail(responseEntity.getCode(), null);
                        }
                    }

                    @Override
                    public void fail(int errorNo, String strMsg) {
                        LogUtil.e(TAG, "Note::" + "getNotesList param:" + requestJson);
                        LogUtil.e(TAG, "Note::" + "getNotesList onFailure:" + errorNo);
                        CommonUtils.showToast(R.string.note_get_fail);

                        // Failure posts a list event with a null list and zero paging values so
                        // listeners can stop waiting for this page.
                        HiApplication.getInstance().postBusEvent(
                                new NotesListOtto(null, 0,
                                        0, true, false, false));
                    }
                });
    }

    public String getNoteDirName() {
        // An empty or null name maps to "data", so callers always get a usable folder name.
        return TextUtils.isEmpty(noteDirName) ? "data" : noteDirName;
    }

    /**
     * 合并单页的列表（添加、修改、删除处理）
     */
    void mergeNotes(NotesListResponseEntity responseEntity) {
        LogUtil.d(TAG, "Note::merge add items:" + responseEntity.getAdd_items());
        List<NoteDetailsEntity> listItems = new ArrayList<>();
        //新增
        for (NoteDetailsEntity noteItem : responseEntity.getAdd_items()) {
            // Setting lastUpdateTime to the server updateTime records that the stored copy matches
            // the server version.
            noteItem.setLastUpdateTime(noteItem.getUpdateTime());
            NoteDetailsEntity itemInDb = NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId());
            if (itemInDb == null) {
                //未冲突，直接同步到本地
                NoteDbLogic.getInstance().insertNote(noteItem);
                listItems.add(NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId()));
            } else {
                // A synced local copy has no pending edits, so the server copy replaces it under
                // the same local id.
                if (itemInDb.isSynced()) {
                    noteItem.setId(itemInDb.getId());
                    boolean result = NoteDbLogic.getInstance().updateNote(noteItem);
                    if (!result) {
                        LogUtil.e(TAG, "merge updateNote fail");
                    }
                    listItems.add(noteItem);
                } else if (itemInDb.isDelete()) {
                    //本地已删除但未同步，服务器的更新更晚时以服务器为准
                    if (itemInDb.getLastUpdateTime() < noteItem.getUpdateTime()) {
                        NoteDbLogic.getInstance().hasNote(itemInDb.getId());
                        NoteDbLogic.getInstance().insertNote(noteItem);
                    }
                    //删除的笔记不用添加到列表
                } else {
                    // Unsynced local edits and a newer server version: resolveConflict turns the
                    // local row into a separate new note first, so inserting the server copy
                    // afterwards cannot overwrite those edits.
                    LogUtil.d(TAG, "Note::merge add 冲突:" + itemInDb.getId());
                    //冲突，本地另存到服务器（合并列表，修改本地）
                    resolveConflict(itemInDb);
                    //服务器的笔记保存到本地
                    NoteDbLogic.getInstance().insertNote(noteItem);
                    listItems.add(NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId()));
                }
            }
        }

        //修改
        LogUtil.d(TAG, "Note::merge modified items:" + responseEntity.getModify_items());
        for (NoteDetailsEntity noteItem : responseEntity.getModify_items()) {
            NoteDetailsEntity itemInDb = NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId());
            noteItem.setLastUpdateTime(noteItem.getUpdateTime());
            if (itemInDb == null) {
                //未冲突，直接同步到本地
                NoteDbLogic.getInstance().insertNote(noteItem);
                listItems.add(NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId()));
            } else {
                if (itemInDb.isSynced()) {
                    noteItem.setId(itemInDb.getId());
                    NoteDbLogic.getInstance().updateNote(noteItem);
                    listItems.add(noteItem);
                } else {
                    LogUtil.d(TAG, "Note::merge modified 冲突:" + itemInDb.getId());
                    //冲突，本地另存到服务器（合并列表，修改本地）
                    resolveConflict(itemInDb);
                    //服务器的笔记保存到本地
                    NoteDbLogic.getInstance().insertNote(noteItem);
                    listItems.add(NoteDbLogic.getInstance().getNoteByNoteId(noteItem.getNoteId()));
                }
            }
        }

        //删除
        LogUtil.d(TAG, "Note::merge deleted items:" + responseEntity.getDelete_items());
        // Deletions come as bare server noteIds; ids with no local row are ignored.
        for (Long noteId : responseEntity.getDelete_items()) {
            NoteDetailsEntity itemInDb = NoteDbLogic.getInstance().getNoteByNoteId(noteId);
            if (itemInDb != null) {
                // A synced local copy has nothing to lose, so it is passed to hasNote and a
                // DeleteNotesOtto removes it from the list.
                if (itemInDb.isSynced()) {
                    //同步到本地，从列表中删除已删除的笔记，从数据库中移除
                    NoteDbLogic.getInstance().hasNote(itemInDb.getId());
                    HiApplication.getInstance().postBusEvent(new DeleteNotesOtto(itemInDb.getId()));
                } else {
                    // Local edits exist for a note the server deleted, so the local copy is kept
                    // by uploading it as a new note.
                    LogUtil.d(TAG, "Note::merge delete 冲突：" + itemInDb.getId());
                    //冲突，本地另存到服务器（合并列表，修改本地）
                    resolveConflict(itemInDb);
                }
            }
        }

        //页面更新
        HiApplication.getInstance().postBusEvent(
                new NotesListOtto(listItems, responseEntity.getSessionId(),
                        responseEntity.getBeginId(), responseEntity.getCode() == 201,
                        false, true));
    }

    /**
     * 同步冲突处理（合并列表，修改本地）
     */
    private void resolveConflict(NoteDetailsEntity conflictItem) {
        LogUtil.D(TAG, "Note::createMergeNotesSync：" + conflictItem);

        String localDate = DateUtils.formatTimeMillis(conflictItem.getModifyTime(), "yyyy-MM-dd HH:mm");
        conflictItem.setTitle((conflictItem.getTitle() == null ? "" : conflictItem.getTitle())
                + "(冲突 " + localDate.substring(2) + ")");
        // Fresh update and create times come from the server clock so the copy sorts as a new
        // note.
        conflictItem.setUpdateTime(ServerTimeLogic.getInstance().getServerTime());
        // lastUpdateTime 0 and noteId 0 make the row look like a never-synced note; if the upload
        // below fails, syncAllList picks it up again through the notes-without-noteId query.
        conflictItem.setLastUpdateTime(0); //设置未同步
        conflictItem.setNoteId(0);
        conflictItem.setCreateTime(conflictItem.getUpdateTime());
        NoteDbLogic.getInstance().updateNote(conflictItem);
        HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(conflictItem));

        // Skipped when another task is already syncing this local id; that task or a later sync
        // pass uploads it.
        if (!syncingIds.contains(conflictItem.getId())) {
            syncingIds.add(conflictItem.getId());
            uploadNewNote(conflictItem);
            syncingIds.remove((Integer) conflictItem.getId());
        }
    }

    /**
     * 保存笔记到本地数据库
     */
    private NoteDetailsEntity saveNoteToDb(NotesCreateEntity notesCreateEntity) {
        LogUtil.D(TAG, "Note::saveNoteToDB：" + notesCreateEntity);
        NoteDetailsEntity detailsEntity = new NoteDetailsEntity();
        detailsEntity.setNoteId(0);
        detailsEntity.setContent(notesCreateEntity.getContent());
        detailsEntity.setFiles(notesCreateEntity.getFiles());
        detailsEntity.setChatSource(notesCreateEntity.getChatSource());
        detailsEntity.setFromType(notesCreateEntity.getFromType());
        detailsEntity.setRemark(notesCreateEntity.getRemark());
        detailsEntity.setTitle(notesCreateEntity.getTitle());
        detailsEntity.setCreateTime(notesCreateEntity.getUpdateTime());
        detailsEntity.setUpdateTime(notesCreateEntity.getUpdateTime());
        // lastUpdateTime 0, modifyTime 0 and synced false together mark a note that has not
        // reached the server yet.
        detailsEntity.setLastUpdateTime(0); //表示添加未同步
        detailsEntity.setModifyTime(0);
        detailsEntity.setSynced(false);

        long saveResult = NoteDbLogic.getInstance().insertNote(detailsEntity);
        detailsEntity.setId((int) saveResult);
        LogUtil.D(TAG, "Note::saveNoteToDB saveResult:" + saveResult);
        return detailsEntity;
    }

    /**
     * 异步新建笔记
     */
    public void createNoteAsync(final NotesCreateEntity notesCreateEntity) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                createNoteSync(notesCreateEntity);
            }
        });
    }

    /**
     * 新建笔记(本地保存，同步至服务器)
     */
    boolean createNoteSync(NotesCreateEntity notesCreateEntity) {
        LogUtil.D(TAG, "Note::createNotesSync:" + notesCreateEntity);
        boolean result = false;

        //本地存储
        NoteDetailsEntity detailsEntity = saveNoteToDb(notesCreateEntity);
        if (detailsEntity != null) {
            result = true;
            //新建笔记，更新列表
            HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(detailsEntity));

            if (!syncingIds.contains(detailsEntity.getId())) {
                syncingIds.add(detailsEntity.getId());
                uploadNewNote(detailsEntity);
                syncingIds.remove((Integer) detailsEntity.getId());
            }
        } else {
            result = false;
            CommonUtils.showToast(R.string.notes_collecting_failed);
            LogUtil.e(TAG, "createNoteSync saveNoteToDB fail:");
        }
        return result;
    }

    /**
     * Creates a note on the server with a blocking POST. Attachments are handled first so that
     * each file entry carries a fileId before the note body is serialized; on success the server
     * noteId, contentMD5 and modifyTime are written back and the note is marked synced.
     */
    void uploadNewNote(NoteDetailsEntity detailsEntity) {

        LogUtil.D(TAG, "Note::createNoteSync:" + detailsEntity);

        // 有未上传的附件时先处理附件
        if (detailsEntity.getFiles() != null && detailsEntity.hasUnuploadedFile()) {
            // 从聊天消息收藏的笔记，先下载原图并补全文件信息
            if (detailsEntity.getFromType() == 2) {
                List<Long> imgIds = detailsEntity.getChatSource().getImgIds();
                // The image ids and file entries are paired by index, so this branch runs only
                // when both lists have the same size; with 3 ids and 3 files, file i is filled
                // from the chat message for imgIds[i].
                if (imgIds != null
                        && detailsEntity.getFiles() != null && imgIds.size() == detailsEntity.getFiles().size()) {
                    for (int i = 0; i < imgIds.size(); i++) {
                        NotesFilesEntity fileT = detailsEntity.getFiles().get(i);
                        // A file that already has a fileId is on the file server and needs no
                        // local copy.
                        if (TextUtils.isEmpty(fileT.getFileId())) {
                            String localPath = fileT.getLocalPath();
                            ChatInformation chatInformation = NoteDbLogic.getInstance().getChatMessage(
                                    imgIds.get(i), detailsEntity.getChatSource().getChatType());
                            if (chatInformation != null) {
                                downloadChatImage(localPath, chatInformation);

                                // A size of 0 means the entry was never filled in from a local
                                // file, so buildFileEntity reads size, hashes and a copy from the
                                // downloaded path.
                                if (fileT.getSize() == 0) {
                                    buildFileEntity(fileT);
                                }
                            }
                        }
                    }
                    // Saves the completed file entries before uploading so the filled-in sizes and
                    // hashes survive if the upload fails.
                    NoteDbLogic.getInstance().updateNoteFiles(detailsEntity.getId(), detailsEntity.getFiles());
                }
            }

            // 生成保存的fileid
            List<String> param = NoteFileProxy.getInstance().uploadImagesForFileIds(detailsEntity.getFiles());
            // Without file ids the note body would reference files that do not exist, so creation
            // stops here; the note keeps noteId 0 and a later syncAllList retries.
            if (param == null || param.isEmpty()) {
                LogUtil.E(TAG, "Note::createNoteSync 获取文件上传状态失败" + detailsEntity.getFiles());
                return;
            }

            for (int i = 0; i < param.size(); i++) {
                JSONObject fileT = JSONObject.parseObject(param.get(i));
                String fileId = fileT.getString("fid");
                NotesFilesEntity detailsEntity1 = detailsEntity.getFiles().get(i);
                detailsEntity1.setFileId(fileId);

                // Status 0 means the file server does not have the content yet and it must be
                // uploaded; any other status means it is already stored under that fid.
                if (fileT.getInteger("status") == 0) {
                    LogUtil.D(TAG, "Note::createNoteSync 开始在文件代理服务器上传文件--" + fileId);
                    NoteFileProxy.getInstance().uploadFile(fileId, detailsEntity.getFiles().get(i));
                } else {
                    LogUtil.D(TAG, "Note::createNoteSync 该文件已上传--" + fileId);
                }
            }
        }

        //同步新建到服务器
        JSONObject obj = (JSONObject) JSONObject.toJSON(detailsEntity);
        String response1 = HttpClientManager.getInstance().postSync(Constant.NOTE_SERVER_URL + "note/item/create",
                obj.toString(), null);
        if (!TextUtils.isEmpty(response1)) {
            JSONObject jsonObject = JSONObject.parseObject(response1);
            // Only a 200 reply updates the row; an empty reply or another code leaves noteId 0 and
            // synced false, so the note is retried as a create.
            if (jsonObject.getInteger("code") == 200) { //成功更新本地ItemId
                LogUtil.D(TAG, "Note::createNoteSync：" + response1);
                long noteId = jsonObject.getLong("noteId");
                String contentMD5 = jsonObject.getString("contentMD5");
                long modifyTime = jsonObject.getLong("modifyTime");

                detailsEntity.setNoteId(noteId);
                detailsEntity.setContentMD5(contentMD5);
                detailsEntity.setModifyTime(modifyTime);
                // Copying updateTime into lastUpdateTime records which local version the server
                // now has; later updates and deletes send it back to the server.
                detailsEntity.setLastUpdateTime(detailsEntity.getUpdateTime());
                detailsEntity.setSynced(true);

                NoteDbLogic.getInstance().updateNote(detailsEntity);
            } else {
                LogUtil.E(TAG, "Note::createNoteSync:" + obj + ",response:" + response1);
            }
        }
    }

    /**
     * 收藏链接消息
     */
    public void collectLink(final Context context, final String title,
                             final String summary, final String url, final String previewImage) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                NotesCreateEntity notesCreateEntity = new NotesCreateEntity();
                // fromType 1 marks a note collected from a link; uploadNewNote's chat-image
                // download path is taken only for fromType 2.
                notesCreateEntity.setFromType(1);
                notesCreateEntity.setTitle(context.getString(R.string.link_display) + title);
                // The summary becomes the note's remark, cut to its first 200 characters; a
                // 250-character summary keeps characters 0 to 199.
                notesCreateEntity.setRemark(TextUtils.isEmpty(summary) ? "" :
                        (summary.length() > 200 ? summary.substring(0, 200) : summary));
                notesCreateEntity.setFormat(1);
                notesCreateEntity.setUpdateTime(ServerTimeLogic.getInstance().getServerTime());
                notesCreateEntity.setCreateTime(notesCreateEntity.getUpdateTime());
                notesCreateEntity.setFiles(new ArrayList<NotesFilesEntity>());
                // 生成卡片式笔记
                String html = MessageNoteAnalysisUtil.buildShareCardHtml(title, summary, url, previewImage);
                notesCreateEntity.setContent(html);

                if (createNoteSync(notesCreateEntity)) { // 同步到服务器
                    CommonUtils.showToast(R.string.notes_collect_sucessfully);
                } else {
                    CommonUtils.showToast(R.string.notes_collecting_failed);
                }
            }
        });
    }

    /**
     * 转存App聊天消息到随处记
     */
    public void collectChatMessages(final Context context, final List<ChatInformation> infos) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                // 根据时间排序
                Collections.sort(infos, new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTime((ChatInformation) o1, (ChatInformation) o2);
                    }

                    /**
                     * 消息时间戳比较
                     */
                    public int compareByTime(ChatInformation o1, ChatInformation o2) {
                        // msgCtime is a string, so this compares text; for numeric timestamps of
                        // equal length the text order matches numeric order.
                        return o1.getMsgCtime().compareTo(o2.getMsgCtime());
                    }
                });

                // Keys of messages already added, used to drop repeated copies of one message.
                Set<String> msgKeys = new HashSet<>();
                msgKeys.clear();

                NotesCreateEntity notesCreateEntity = new NotesCreateEntity();
                notesCreateEntity.setFromType(2);

                boolean isCard = false;
                // When the first message is a web share card, the note takes its title and remark
                // from that card and no text abstract is built.
                if (infos.get(0).isFileMsg() && ContentType.WEB == infos.get(0).getShareMessage().getContentType()) {
                    isCard = true;
                    notesCreateEntity.setTitle(infos.get(0).getDisplayMsg());
                    notesCreateEntity.setRemark(infos.get(0).getShareMessage().getSummary());
                } else {
                    notesCreateEntity.setTitle(null);
                }
                notesCreateEntity.setUpdateTime(ServerTimeLogic.getInstance().getServerTime());
                notesCreateEntity.setCreateTime(notesCreateEntity.getUpdateTime());

                // 笔记来源
                NotesChatSourceEntity chatSourceEntity = new NotesChatSourceEntity();
                chatSourceEntity.setChatId(infos.get(0).getChatId());
                int msgType = infos.get(0).getMsgType();
                // Maps the message type to the note's chat type: 1 stays 1, 2 stays 2, 6 becomes
                // 3, and every other type becomes 4; toChatType maps 1, 2 and 3 back when a chat
                // is opened.
                chatSourceEntity.setChatType(msgType == 1 ? 1 :
                        (msgType == 2 ? 2 :
                                (msgType == 6 ? 3 : 4)));
                chatSourceEntity.setChatName(ConversationLogic.getInstance().getConversationName(
                        msgType, (infos.get(0).getChatId())));
                // The note keeps the first message's key so openNoteChat can jump to where the
                // collection starts.
                chatSourceEntity.setChatMsgId(infos.get(0).msgKeyOne);
                notesCreateEntity.setChatSource(chatSourceEntity);

                // 消息转换并更新附件
                List<NotesFilesEntity> totalFiles = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                StringBuilder abstractSb = new StringBuilder();
                final List<NotesFilesEntity> filesEntities = new ArrayList<>();
                int lastIndex = 0;
                for (ChatInformation chatInformation : infos) {
                    if (chatInformation != null) {
                        // Set to the number of files gathered so far before each message is
                        // analysed, so analysis of the next message starts after the earlier
                        // messages' files.
                        MessageNoteAnalysisUtil.nextRealId = totalFiles.size();

                        //过滤重复消息
                        String msgkeyString = chatInformation.getKeyString();
                        // Keys are compared without their last three characters, so two messages
                        // whose key strings differ only there count as one and the later one is
                        // skipped.
                        String newKey = msgkeyString.substring(0, msgkeyString.length() - 3);
                        if (msgKeys.contains(newKey)) {
                            continue;
                        }
                        msgKeys.add(newKey);
                        String surrogateMessage = null;

                        String result = null;
                        filesEntities.clear();
                        // 直接使用SM去构建文件
                        if (chatInformation.isImageMsg()
                                && chatInformation.getShareMessage() != null
                                && chatInformation.getShareMessage().getContentType() == ContentType.WEB) {
                            result = MessageNoteAnalysisUtil.buildShareCard(chatInformation.getShareMessage());
                        } else {
                            result = MessageNoteAnalysisUtil.analyze(
                                    context, chatInformation.getMsgBody(), filesEntities);
                            // When the message body yields neither text nor files, analysis is
                            // retried on the request JSON built by MsgRequestCommand for this
                            // message.
                            if (TextUtils.isEmpty(result) && filesEntities.isEmpty()) { // 从消息请求命令重新构建
                                MsgRequestCommand requestCommand = new MsgRequestCommand();
                                requestCommand.setChatInformation(chatInformation);
                                filesEntities.clear();
                                result = MessageNoteAnalysisUtil.analyze(
                                        context, requestCommand.getRequestJson(), filesEntities);
                                // If that still gives nothing and the display type is 2, the
                                // content is rebuilt from the @-message text, and its plain-text
                                // form is kept as the abstract source.
                                if (result == null && (chatInformation.getDisplayMsgType() == 2)) {
                                    // 生成@消息摘要
                                    result = buildMessageSummary(context, chatInformation);
                                    surrogateMessage = result == null ? null : Html.fromHtml(result).toString();
                                }
                            }

                            // Replaces line breaks in the result with "<br>" so they survive
                            // inside the HTML paragraph.
                            if (!TextUtils.isEmpty(result)) { // 将'\n'换成<br>
                                result = StringUtil.lineBreakPattern.matcher(result).replaceAll("<br>");
                            }
                        }

                        // equals against the first list element decides whether this is the first
                        // message, so only later messages get a separator.
                        if (!chatInformation.equals(infos.get(0))) {
                            sb.append("<hr/>");
                        }
                        // {名字} {时间}
                        sb.append("<p data-chat=\"msg-title\"><font size=\"1\" style=\"color: rgb(170, 174, 178);\">");
                        sb.append(getSenderName(chatInformation));
                        sb.append("&nbsp;&nbsp;");
                        sb.append("</font><font size=\"2\" style=\"color: rgb(170, 174, 178);\">");
                        sb.append(DateUtils.formatTimeMillis(Long.parseLong(chatInformation.getMsgCtime()), "yyyy-MM-dd HH:mm:ss"));
                        sb.append("</font></p>");

                        sb.append("<p data-chat=\"msg-content\">").append(result).append("</p>");

                        // 收藏无标题消息，摘要使用第一条文本内容
                        if (!isCard && !chatInformation.isTextOrFileType()
                                && !chatInformation.isShareFileType()
                                && !chatInformation.isAudioMsg()
                                && !chatInformation.isVideoEntityType()
                                && chatInformation.getDisplayImageType() == 0
                                && abstractSb.length() < 200) {
                            // Html.fromHtml strips markup so the abstract holds plain text; an
                            // @-message uses the summary text built above.
                            if (surrogateMessage == null) {
                                abstractSb.append(Html.fromHtml(chatInformation.getDisplayMsg())
                                        .subSequence(0, Html.fromHtml(chatInformation.getDisplayMsg()).length())
                                        .toString());
                            } else {
                                abstractSb.append(surrogateMessage);
                            }
                            abstractSb.append("\n");
                        }

                        if (!filesEntities.isEmpty()) {
                            // Sender id sent with the file transfer; it stays -1 for file types
                            // that do not need it.
                            long userId = -1;
                            // 上传创建处理文件记录
                            if (chatInformation.isShareFileType()) {
                                // For a shared file in a group (chat type 2) or topic (chat type
                                // 3) the chat id is sent in place of a user id.
                                if (chatSourceEntity.getChatType() == 3
                                        || chatSourceEntity.getChatType() == 2) {
                                    userId = chatSourceEntity.getChatId();
                                }

                                // In a one-to-one chat (chat type 1), emoji and video-call
                                // messages use the other party's id, and every other shared file
                                // uses the current user's id.
                                if (chatSourceEntity.getChatType() == 1) {
                                    if (chatInformation.isEmojiMsg()
                                            || chatInformation.isVideoCallType()) { //收藏表情、视频通话
                                        userId = chatInformation.oppositeUid;
                                    } else {
                                        UserAccount user = AccountUtil.getInstance().getNowUser();
                                        if (user != null) {
                                            userId = user.imid;
                                        } else {
                                            CommonUtils.showToast(R.string.notes_collecting_failed);
                                            return;
                                        }
                                    }

                                }
                            } else if (chatInformation.isVideoEntityType()) {
                                if (chatInformation.isVideoCallType()) { //收藏视频通话
                                    userId = chatInformation.oppositeUid;
                                } else { //使用当前用户
                                    UserAccount user = AccountUtil.getInstance().getNowUser();
                                    if (user != null) {
                                        userId = user.imid;
                                    } else {
                                        CommonUtils.showToast(R.string.notes_collecting_failed);
                                        return;
                                    }
                                }
                            }

                            // lastIndex is a running count of transferred files across messages;
                            // -1 means a transfer failed and nothing is saved.
                            lastIndex = uploadFileEntries(context, chatSourceEntity.getChatType(),
                                    chatInformation.getChatId(), userId, lastIndex, filesEntities);
                            if (lastIndex == -1) {
                                CommonUtils.showToast(R.string.notes_collecting_failed);
                                return;
                            }
                            totalFiles.addAll(filesEntities);
                        }

                        // A spacer paragraph after every message except the last, chosen by equals
                        // against the last list element.
                        if (!chatInformation.equals(infos.get(infos.size() - 1))) {
                            sb.append("<p><br></p>");
                        }
                    }
                }

                notesCreateEntity.setFiles(totalFiles);
                // For card notes the remark set from the card is kept; otherwise the abstract
                // becomes the remark, cut to 200 characters when longer.
                if (!isCard) {
                    notesCreateEntity.setRemark(abstractSb.length() <= 200 ? abstractSb.toString() :
                            abstractSb.substring(0, 200));
                }
                notesCreateEntity.setContent(sb.toString());

                // 创建并同步随处记,同步至服务器
                if (createNoteSync(notesCreateEntity)) {
                    CommonUtils.showToast(R.string.notes_collect_sucessfully);
                } else {
                    CommonUtils.showToast(R.string.notes_collecting_failed);
                }
            }
        });
    }

    /**
     * 生成@消息摘要
     */
    String buildMessageSummary(Context context, ChatInformation chatInformation) {
        String surrogateMessage = null;
        int start = chatInformation.getDisplayMsg().indexOf("\n");
        if (start != -1) {
            int atStart = chatInformation.getAtContent().indexOf("\n");
            if (atStart != -1) {
                CharSequence sb = chatInformation.parseAtContent(
                        chatInformation.getAtContent().substring(atStart + 1),
                        context);
                String ss = chatInformation.getDisplayMsg().substring(0, start + 1);
                surrogateMessage = ss + sb;
            }
        }
        return surrogateMessage;
    }


    /**
     * 从app聊天消息中保存文件
     */
    int uploadFileEntries(Context context, int sourceType, long id, long userId, int i, List<NotesFilesEntity> filesEntities) {
        for (NotesFilesEntity filesEntity : filesEntities) {
            JSONObject request = new JSONObject();
            // The request fields depend on the file type: 1 images by md5 and name, 2 audio by
            // name, fid and md5, 3 video by sender and fid, and 4 files by chat source; any other
            // type fails.
            switch (filesEntity.getFileType()) {
                case 1:
                    request.put("md5", filesEntity.getMd5());
                    request.put("name", filesEntity.getFileName());
                    request.put("type", "image");
                    break;
                case 2:
                    request.put("name", filesEntity.getFileName());
                    request.put("type", "audio");
                    request.put("fid", filesEntity.getOriginalFid());
                    request.put("md5", filesEntity.getMd5());
                    // isBig is 0 only for chat source type 4 and 1 for the other sources.
                    if (sourceType == 4) {
                        request.put("isBig", 0);
                    } else {
                        request.put("isBig", 1);
                    }
                    break;
                case 3:
                    request.put("type", "video_file");
                    request.put("sender", userId);
                    request.put("fid", filesEntity.getOriginalFid());
                    // Group and topic videos also carry the chat id as "gid".
                    if (sourceType == 2 || sourceType == 3) {
                        request.put("gid", id);
                    }
                    break;
                case 4:
                    // Plain files are fetched by fid plus a source-specific owner: the sender for
                    // chat type 1, the group id for 2 and the topic id for 3; other sources fail
                    // the transfer.
                    switch (sourceType) {
                        case 1:
                            request.put("type", "user_file");
                            request.put("sender", userId);
                            break;
                        case 2:
                            request.put("name", filesEntity.getFileName());
                            request.put("type", "group_file");
                            request.put("gid", id);
                            request.put("size", filesEntity.getSize());
                            request.put("md5", filesEntity.getMd5());
                            break;
                        case 3:
                            request.put("name", filesEntity.getFileName());
                            request.put("type", "topic_file");
                            request.put("tid", id);
                            request.put("size", filesEntity.getSize());
                            request.put("md5", filesEntity.getMd5());
                            break;
                        case 4:
                            return -1;
                        default:
                            return -1;
                    }
                    request.put("fid", filesEntity.getOriginalFid());
                    break;
                default:
                    return -1;
            }

            String newFid = NoteFileProxy.getInstance().transferFile(context, 1, request);
            if (TextUtils.isEmpty(newFid)) {
                return -1;
            } else {
                filesEntity.setFileId(newFid);
                // Videos also need their thumbnail image on the note server; a failed thumbnail
                // transfer fails the whole batch just like a failed video.
                if (filesEntity.getFileType() == 3
                        && filesEntity.getParams() != null) {
                    JSONObject thumbRequset = new JSONObject();
                    thumbRequset.put("md5", filesEntity.getParams().getMd5());
                    thumbRequset.put("name", filesEntity.getParams().getFileName());
                    thumbRequset.put("type", "image");
                    //转换视频缩略图
                    String thumbnailId = NoteFileProxy.getInstance().transferFile(context, 1, thumbRequset);
                    if (TextUtils.isEmpty(thumbnailId)) {
                        return -1;
                    } else {
                        filesEntity.getParams().setThumbnailId(thumbnailId);
                    }
                }
                // Counted only after a successful transfer.
                i++;
            }
        }
        return i;
    }

    /**
     * 保存图片消息到随处记前，先下载原图到本地
     */
    private void downloadChatImage(String imagePath, final ChatInformation chatInformation) {
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            if (file.exists() && file.length() > 0) {
                return;
            } else {
                LogUtil.d(TAG, "Note::chatSaveToNotes--->" + "准备下载原图");
            }
        } else {
            return;
        }

        // For message types 2 and 6 the image request uses the opposite owner id; for every other
        // type it uses the other party's uid.
        long uid = chatInformation.getMsgType() != 2
                && chatInformation.getMsgType() != 6 ?
                chatInformation.getOppositeUid() : chatInformation.getOppositeOwner();
        ImageRequest request = new ImageRequest(chatInformation.getFileName(),
                true, 3, uid,
                chatInformation.getBaseMsgId(), chatInformation.getMsgKey(),
                chatInformation.getSubId(),
                chatInformation.getCutCount(), chatInformation.getMsgType());
        if (!(NetworkUtil.isConnected() && NetManager.getInstance().isConnected())) {
            return;
        }

        // The latch turns the callback-based image fetch into a blocking call, so uploadNewNote
        // only builds file entries after the download has been handled.
        final CountDownLatch latch = new CountDownLatch(1);
        ImageTransferManager.getInstance().getImage(request, new ImageCallback() {
            @Override
            public void onImageResponse(ImageResult ir) {
                LogUtil.d(TAG, "Note::chatSaveToNotes--->onImageResponse: " + ir);
                if (ir.getResultCode() == 2) {
                    return;
                } else if (ir.isSucceeded()) {
                    LogUtil.d(TAG, "Note::chatSaveToNote 保存图片完成");
                } else {
                    LogUtil.e(TAG, "Note::chatSaveToNote 保存图片失败" + ir.getResultCode());
                }

                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 附件完善处理
     */
    private NotesFilesEntity buildFileEntity(NotesFilesEntity filesEntity) {
        String localPath = filesEntity.getLocalPath();
        File file = new File(localPath);
        filesEntity.setSize(file.length());

        try {
            filesEntity.setMd5(FileUtil.getFileMd5Buffered(localPath));
            // Naming the copy by MD5 gives identical content one shared path; a file with MD5 m
            // and extension "jpg" is copied to ".../NotesApp/notes/m.jpg".
            String newFilePath = Environment.getExternalStorageDirectory().getPath()
                    + "/NotesApp/notes/"
                    + filesEntity.getMd5() + "." + FileUtil.getFileExtension(localPath);
            File fileT = new File(newFilePath);
            // The copy is skipped when a file of the same length already sits at that path.
            if (!fileT.exists() || fileT.length() != file.length()) {
                FileUtil.copyFile(localPath, newFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        filesEntity.setBmd5(FileUtil.readFileEncoded(file));

        filesEntity.setSha256(StringUtil.sha256(BosFileUtil.getFileDigest(file)));
        LogUtil.D(TAG, "Note::createFileEntity--" + filesEntity);
        return filesEntity;
    }

    /**
     * 获取发送者姓名
     */
    String getSenderName(ChatInformation chatInformation) {
        String name = "";
        // Group or topic messages with a positive owner look the sender up as a member of that
        // owner's group.
        if (chatInformation.isGroupOrTopic() && chatInformation.getOppositeOwner() > 0) {
            Friend friend = ContactManager.getInstance().getGroupMember(chatInformation.getOppositeUid(),
                    chatInformation.getOppositeOwner());
            if (friend != null) {
                name = friend.getShowName();
            } else {
                if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                    name = chatInformation.getDisplayName();
                    ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                } else {
                    ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                }
            }
        } else if (chatInformation.isSystemMsg() && !chatInformation.isMsgInOut()) {
            AbstractUserItem publicAccount = PublicAccountLogic.getInstance().
                    getCachedPublicAccount(chatInformation.oppositeUid);
            if (publicAccount != null) {
                name = publicAccount.getSubtitle();
            } else {
                if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                    name = chatInformation.getDisplayName();
                    ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                } else {
                    ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                }
            }
        } else {
            // Outgoing messages use the current user's nickname, falling back to the message's
            // display name when there is no user or no nickname.
            if (chatInformation.isMsgInOut()) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                if (user != null) {
                    if (user.nickname != null) {
                        name = user.nickname;
                    } else {
                        name = chatInformation.getDisplayName();
                    }
                } else {
                    name = chatInformation.getDisplayName();
                }
            } else {
                AbstractUserItem friend = ContactManager.getInstance().getFriend(
                        chatInformation.oppositeUid);
                if (friend != null) {
                    name = friend.getSubtitle();
                } else {
                    if (!TextUtils.isEmpty(chatInformation.getDisplayName())) {
                        name = chatInformation.getDisplayName();
                        ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                    } else {
                        ContactManager.getInstance().requestUserInfo(chatInformation.getOppositeUid());
                    }
                }
            }
        }
        return name;
    }

    /**
     * 笔记本主动下载文件
     */
    void downloadFilesInline(final int localNoteId, final List<NotesFilesEntity> data) {
        LogUtil.d(TAG, "Note::" + "inlineDownLoadFiles start");
        final List<NotesFilesEntity> downloadFiles = new ArrayList<>();
        //过滤已下载和不需要下载的类型
        for (NotesFilesEntity file : data) {
            // Only file types 1 and 2 are fetched here; videos and other files are downloaded on
            // demand through downloadFile.
            if (file.getFileType() == 1
                    || file.getFileType() == 2) {
                if (!TextUtils.isEmpty(file.getLocalPath())) {
                    File f = new File(file.getLocalPath());
                    // A size mismatch counts as a partial or stale download and the file is
                    // fetched again.
                    if (f.exists() && f.length() == file.getSize()) {
                        notifyFileReceived(file);
                        continue;
                    }
                }

                downloadFiles.add(file);
            }
        }
        if (downloadFiles.isEmpty()) {
            return;
        }
        NoteFileProxy.getInstance().downloadFiles(getUploadDir(), downloadFiles,
                1, getNoteDirName(), new NoteFileProxy.TransferListener() {
                    @Override
                    public void onStatusChange(NoteFileProxy.FileTransferInfo fileTransferInfo) {
                        LogUtil.d(TAG, "Note::" + "inlineDownLoadFiles onStatusChange + "
                                + fileTransferInfo.getFileId());
                        // Status 3 is the value both download paths treat as finished.
                        if (fileTransferInfo.getStatus() == 3) {
                            //存入数据库，下一次就不需要下载了
                            NoteDbLogic.getInstance().updateNoteFiles(localNoteId, data);

                            //发送前端通知
                            for (NotesFilesEntity file : downloadFiles) {
                                // Matching by fileId announces only the file that just finished.
                                if (file.getFileId().equals(fileTransferInfo.getFileId())) {
                                    notifyFileReceived(file);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    // 获取本地笔记详情(同步服务器最新详情)
    public void getNoteDetail(final int localId) {
        LogUtil.D(TAG, "Note::getItemDetail localId：" + localId);

        // A regular note uses the default "data" folder; only openSharedNote sets a share-specific
        // one.
        noteDirName = null;

        NoteDetailsEntity noteDetailsEntity;
        if (currentNote != null) {
            noteDetailsEntity = currentNote;
        } else {
            noteDetailsEntity = getNoteById(localId);
        }

        if (noteDetailsEntity == null) { //1.笔记不存在,无法刷新
            CommonUtils.showToast(R.string.note_get_fail);
            LogUtils.e(TAG, "Note::getItemDetail no NoteDetailsEntity");
        } else if (!TextUtils.isEmpty(noteDetailsEntity.getContent())) { //2.笔记已存在
            LogUtil.D(TAG, "Note::getItemDetail--" + noteDetailsEntity);

            //更新详情页面
            HiApplication.getInstance().postBusEvent(new NotesDetailOtto(JSON.toJSONString(noteDetailsEntity)));

            //下载文件
            if (!noteDetailsEntity.getFiles().isEmpty()) {
                //等待页面初始化完毕
                try {
                    // The 100 ms pause gives the editor page time to handle the detail event
                    // before attachment notices arrive.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogUtils.d(TAG, "sleep timeout");
                }
                // 通知加载附件
                notifyFilesReceived(noteDetailsEntity.getFiles());
            }
            // Runs even with no attachments; downloadFilesInline returns at once on an empty list.
            downloadFilesInline(localId, noteDetailsEntity.getFiles());
        } else { //3.笔记内容为空，从服务器获取
            JSONObject params = new JSONObject();
            try {
                params.put("noteId", noteDetailsEntity.getNoteId());
            } catch (JSONException e) {
                LogUtils.e(TAG, "Note::getItemDetail" + e);
                return;
            }

            //从服务器获取详情并同步到本地
            final NoteDetailsEntity noteDetailsEntityT = noteDetailsEntity;
            HttpClientManager.getInstance().postFastJson(Constant.NOTE_SERVER_URL + "note/item/get",
                    params, null, new HttpCallback() {
                        @Override
                        public void receive(String response) {
                            LogUtil.D(TAG, "Note::getItemDetail--onSuccess:" + response);
                            NoteDetailsEntity result = JSONObject.parseObject(response,
                                    NoteDetailsEntity.class);
                            result.setId(localId);
                            result.setLastUpdateTime(result.getUpdateTime());
                            if (result.getCode() == 200) {
                                // Ids from 1 to 10000000 are treated as database rows and updated
                                // in place; any other id is treated as temporary, so the note is
                                // inserted first and both objects take the id found by its server
                                // noteId.
                                if (localId > 0 && localId <= 10000000) {
                                    NoteDbLogic.getInstance().updateNote(result);
                                } else {
                                    //临时id的笔记先存入本地，再使用数据库中的id
                                    NoteDbLogic.getInstance().insertNote(noteDetailsEntityT);
                                    NoteDbLogic.getInstance().updateNote(result);
                                    NoteDetailsEntity noteInDb = NoteDbLogic.getInstance().getNoteByNoteId(result.getNoteId());
                                    noteDetailsEntityT.setId(noteInDb.getId());
                                    result.setId(noteInDb.getId());
                                }

                                //更新详情页面
                                HiApplication.getInstance().postBusEvent(new NotesDetailOtto(response));
                                //列表更新笔记
                                HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(result));

                                //下载文件
                                if (!result.getFiles().isEmpty()) {
                                    //等待页面初始化完毕
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        LogUtils.d(TAG, "sleep timeout");
                                    }
                                    // 通知加载附件
                                    notifyFilesReceived(result.getFiles());
                                }
                                downloadFilesInline(localId, result.getFiles());

                            } else {
                                fail(result.getCode(), null);
                            }
                        }

                        @Override
                        public void fail(int errorNo, String strMsg) {
                            // The failure event carries the server noteId so the page can tell
                            // which note failed to load.
                            LogUtil.E(TAG, "Note::getItemDetail--onFailure:" + errorNo);
                            GetDataFromServerFailEvent event = new GetDataFromServerFailEvent();
                            event.setDataId(noteDetailsEntityT.getNoteId());
                            HiApplication.getInstance().postBusEvent(event);
                            CommonUtils.showToast(R.string.note_get_fail);
                        }
                    });
        }
    }

    /**
     * 通知edittor增量添加文件
     */
    void notifyFilesReceived(final List<NotesFilesEntity> files) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                params.put("code", 200);
                params.put("files", files);
                CallJsFunctionEvent.callFunction("noteOnReceiveFile", params.toJSONString());
            }
        });
    }

    /**
     * Single-file form of notifyFilesReceived, wrapping the file in a one-element list so the page
     * receives the same payload shape.
     */
    void notifyFileReceived(final NotesFilesEntity file) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                params.put("code", 200);
                List<NotesFilesEntity> files = new ArrayList<>();
                files.add(file);
                params.put("files", files);
                CallJsFunctionEvent.callFunction("noteOnReceiveFile", params.toJSONString());
            }
        });
    }

    /**
     * 笔记设置置顶（先更新本地数据库，再同步到服务器）
     */
    public void setNoteSticked(final int localId, final boolean sticked) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                //1.本地更新
                NoteDbLogic.getInstance().updateNoteState(localId, sticked, false);
                NoteDetailsEntity noteDetailsEntity = NoteDbLogic.getInstance().getNoteById(localId);
                if (noteDetailsEntity != null) {
                    noteDetailsEntity.setIsSticked(sticked ? 1 : 0);
                    //2.同步到服务器
                    JSONObject object = new JSONObject();
                    try {
                        object.put("noteId", noteDetailsEntity.getNoteId());
                        object.put("isSticked", sticked ? 1 : 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String response1 = HttpClientManager.getInstance().postSync(Constant.NOTE_SERVER_URL + "note/item/update",
                            object.toString(), null);
                    // The list event is posted before the reply is checked, so the list shows the
                    // new pin state even when the server call fails.
                    HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(noteDetailsEntity));
                    if (!TextUtils.isEmpty(response1)) {
                        LogUtil.d(TAG, "---setSticked--" + response1);
                        JSONObject jsonObject = JSONObject.parseObject(response1);
                        if (jsonObject.getInteger("code") == 200) {
                            //3.标注已更新到服务器
                            NoteDbLogic.getInstance().updateNoteState(localId, sticked, true);
                        }
                    }

                }
            }
        });
    }

    /**
     * 保存笔记（本地保存，保存到服务器）
     */
    public void updateNote(final NoteDetailsEntity noteDetailsEntity) {
        LogUtil.d(TAG, "Note::updateNote:" + noteDetailsEntity);

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (!syncingIds.contains(noteDetailsEntity.getId())) {
                    syncingIds.add(noteDetailsEntity.getId());
                    updateNoteSync(noteDetailsEntity);
                    syncingIds.remove((Integer) noteDetailsEntity.getId());
                }
            }
        });
    }

    /**
     * Saves an edited note locally, uploads new attachments, then sends the update. The request
     * carries lastUpdateTime, the version the client last synced; a 200 reply stores the new
     * server version, and a 423 reply carries the server's conflicting note.
     */
    void updateNoteSync(NoteDetailsEntity noteDetailsEntity) {
        LogUtil.d(TAG, "Note::updateNoteSync:" + noteDetailsEntity);

        // The row is flagged unsynced before any network work, so if the request fails or never
        // returns, syncAllList later finds it among unsynced notes.
        noteDetailsEntity.setSynced(false);
        NoteDbLogic.getInstance().updateNote(noteDetailsEntity);
        HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(noteDetailsEntity));

        //附件更新
        if (noteDetailsEntity.getFiles() != null && !noteDetailsEntity.getFiles().isEmpty()) {
            // Same fileId assignment as in uploadNewNote: reply entries are matched to files by
            // index, and status 0 entries are uploaded.
            List<String> param = NoteFileProxy.getInstance().uploadImagesForFileIds(noteDetailsEntity.getFiles());
            if (param != null && !param.isEmpty()) {
                for (int i = 0; i < param.size(); i++) {
                    JSONObject fileT = JSONObject.parseObject(param.get(i));
                    String fileId = fileT.getString("fid");
                    NotesFilesEntity detailsEntity1 = noteDetailsEntity.getFiles().get(i);
                    detailsEntity1.setFileId(fileId);

                    if (fileT.getInteger("status") == 0) {
                        LogUtil.D(TAG, "Note::开始在文件代理服务器上传文件--" + fileId);
                        NoteFileProxy.getInstance().uploadFile(fileId, noteDetailsEntity.getFiles().get(i));
                    } else {
                        LogUtil.D(TAG, "Note::该文件已上传--" + fileId);
                    }
                }
            } else {
                LogUtil.D(TAG, "Note::查询失败--");
            }
        }

        //同步到服务器
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("lastUpdateTime", noteDetailsEntity.getLastUpdateTime());
            object.put("noteId", noteDetailsEntity.getNoteId());
            object.put("updateTime", noteDetailsEntity.getUpdateTime());
            object.put("title", noteDetailsEntity.getTitle());
            object.put("abstract", noteDetailsEntity.getRemark());
            object.put("content", noteDetailsEntity.getContent());
            object.put("files", noteDetailsEntity.getFiles());
            object.put("isSticked", noteDetailsEntity.getIsSticked());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String response1 = HttpClientManager.getInstance().postSync(Constant.NOTE_SERVER_URL + "note/item/update",
                object != null ? object.toString() : null, null);
        LogUtil.D(TAG, "Note::update response:" + response1);
        if (!TextUtils.isEmpty(response1)) {
            JSONObject jsonObject = JSONObject.parseObject(response1);
            // The editor page is told the raw reply code for every non-empty response, whatever
            // the code is.
            CallJsFunctionEvent.callFunction("notesSaveListener", "{\"code\":" + jsonObject.getInteger("code") + "}");
            int code = jsonObject.getInteger("code");
            switch (code) {
                case 200: //存成功
                    long modifyTime = jsonObject.getLong("modifyTime");
                    String contentMD5 = jsonObject.getString("contentMD5");

                    noteDetailsEntity.setModifyTime(modifyTime);
                    // lastUpdateTime takes the saved updateTime so the next update or delete
                    // reports this version to the server.
                    noteDetailsEntity.setLastUpdateTime(noteDetailsEntity.getUpdateTime());
                    noteDetailsEntity.setContentMD5(contentMD5);
                    noteDetailsEntity.setSynced(true);

                    NoteDbLogic.getInstance().updateNote(noteDetailsEntity);
                    HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(noteDetailsEntity));
                    break;
                case 423: //冲突
                    LogUtil.E(TAG, "Note::updateNote--冲突--" + object + ",response:" + response1);
                    // The server's current copy arrives as a JSON string in "conflictNote"; it is
                    // kept as synced while resolveConflict uploads the local edits as a separate
                    // new note.
                    NoteDetailsEntity r = JSONObject.parseObject(JSONObject.parseObject(response1)
                            .getString("conflictNote"), NoteDetailsEntity.class);
                    r.setSynced(true);
                    //1.本地另存到服务器
                    resolveConflict(noteDetailsEntity);
                    //2.保持最新服务器笔记
                    NoteDbLogic.getInstance().updateNote(r);
                    //3.页面更新
                    HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(r));
                    break;
                default: //错误
                    LogUtil.E(TAG, "Note::updateNote--error--" + code + ",param:" + object + ",response:" + response1);
            }
        }
    }

    /**
     * 删除笔记
     */
    public void deleteNote(final int localId, final boolean fromJs) {

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (!syncingIds.contains(localId)) {
                    syncingIds.add(localId);
                    deleteNoteSync(localId, fromJs);
                    syncingIds.remove((Integer) localId);
                }
            }
        });
    }

    /**
     * 删除笔记
     */
    boolean deleteNoteSync(final int localId, boolean fromJs) {
        LogUtil.D(TAG, "Note::deleteNotesSync id:" + localId + " fromJs:" + fromJs);
        boolean result = false;
        NoteDetailsEntity noteById = getNoteById(localId);
        if (noteById != null) {
            LogUtil.D(TAG, "Note::deleteNotesSync:" + noteById);
            //未同步过服务器，仅从本地移除
            if (noteById.getNoteId() == 0) {
                result = true;
                //从通知列表中移除
                HiApplication.getInstance().postBusEvent(new DeleteNotesOtto(localId));
                NoteDbLogic.getInstance().hasNote(localId);

                // Only this local-only branch reports back to the editor page through
                // notesDeleteListener.
                if (fromJs) {
                    CallJsFunctionEvent.callFunction("notesDeleteListener", "{\"code\":" + 200 + "}");
                }
            } else {
                //1.先同步到本地（逻辑删除）
                NoteDbLogic.getInstance().deleteNote(localId);
                //2.从通知列表中移除
                HiApplication.getInstance().postBusEvent(new DeleteNotesOtto(localId));

                //3.再同步到服务器
                JSONObject object = new JSONObject();
                try {
                    object.put("noteId", noteById.getNoteId());
                    object.put("lastUpdateTime", noteById.getLastUpdateTime());
                } catch (Exception e) {
                    LogUtil.E(TAG, "deleteNotesSync" + e);
                    return result;
                }
                String response1 = HttpClientManager.getInstance().postSync(Constant.NOTE_SERVER_URL + "note/item/delete",
                        object.toString(), null);
                if (!TextUtils.isEmpty(response1)) {
                    LogUtil.D(TAG, "Note::deleteNotesSync onSuccess:" + response1);
                    int code = JSONObject.parseObject(response1).getInteger("code");
                    switch (code) {
                        case 200: //删除成功
                            NoteDbLogic.getInstance().hasNote(localId);
                            break;
                        // On a conflict the local row is handed to hasNote and the server copy
                        // from "conflictNote", when present, is inserted again so the note comes
                        // back.
                        case 423: //冲突
                            NoteDetailsEntity r = JSONObject.parseObject(JSONObject.parseObject(response1)
                                    .getString("conflictNote"), NoteDetailsEntity.class);
                            NoteDbLogic.getInstance().hasNote(noteById.getId());
                            if (r != null) {
                                //将冲突的数据重新缓存
                                NoteDbLogic.getInstance().insertNote(r);
                            }
                            LogUtil.E(TAG, "Note::deleteNotesSync--冲突--" + object + ",response:" + response1);
                            break;
                        default: //删除失败
                            LogUtil.E(TAG, "Note::deleteNotesSync--失败--" + object + ",response:" + response1);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * 分享当前笔记
     */
    public void shareCurrentNote(SelectActivity activity) {
        if (currentNote == null) {
            CommonUtils.showToast(R.string.note_share_fail);
        } else {
            selectChatAndShare(activity, chatInformation, currentNote);
        }
    }

    /**
     * 分享笔记
     */
    public void shareNoteById(final SelectActivity activity, final int localId) {
        if (checkNetworkUnavailable()) {
            return;
        }

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NoteDetailsEntity noteDetailsEntity = currentNote;
                if (noteDetailsEntity == null || noteDetailsEntity.getId() != localId) {
                    noteDetailsEntity = NoteDbLogic.getInstance().getNoteById(localId);
                }

                if (noteDetailsEntity != null && noteDetailsEntity.getNoteId() != 0
                        && noteDetailsEntity.isSynced()) {
                    selectAndSendNote(activity, noteDetailsEntity);
                } else {
                    CommonUtils.showToast(R.string.notes_synchronizing_wait);
                }

            }
        });

    }

    /**
     * 打开笔记来源页面
     */
    public void openNoteChat(final Context context, @NonNull final NoteDetailsEntity noteDetailsEntity) {
        if (checkNetworkUnavailable()) {
            return;
        }

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NotesChatSourceEntity chatSource = noteDetailsEntity.getChatSource();
                if (chatSource != null) {
                    MessageLogic.getInstance().openChat(context, chatSource.getChatId(),
                            toChatType(chatSource.getChatType()), 0L, chatSource.getChatMsgId());
                }
            }
        });
    }

    /**
     * 调用api，创建分享笔记
     */
    public boolean createShareNote(final NoteDetailsEntity note, final int chatType, final long chatId, final String extra) {
        JSONObject data = new JSONObject();
        try {
            data.put("noteId", note.getNoteId());
            data.put("lastUpdateTime", note.getLastUpdateTime());
        } catch (Exception e) {
            LogUtil.e(TAG, "shareNote", e);
            return false;
        }

        HttpClientManager.getInstance().postFastJson(Constant.NOTE_SERVER_URL + "note/share/create", data, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                LogUtil.D(TAG, "onSuccess:" + response);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    if (jsonObject != null && jsonObject.containsKey("code")) {
                        int code = jsonObject.getInteger("code");
                        if (code == 200) {
                            sendShareNoteMessage(note, jsonObject.getString("shareId"), chatType, chatId, extra);
                        } else {
                            LogUtil.e(TAG, "shareNote create share note fail:" + code);
                        }
                    }
                }
            }

            @Override
            public void fail(int errorNo, String strMsg) {
                LogUtil.e(TAG, "onFailure:" + errorNo);
            }
        });
        return true;
    }

    /**
     * 发送分享消息
     */
    boolean sendShareNoteMessage(NoteDetailsEntity note, String shareId, int chatType, long chatId, String extra) {
        LogUtil.d(TAG, "sendShareNoteMessage");

        if (note == null || TextUtils.isEmpty(shareId)) {
            LogUtil.d(TAG, "sendShareNoteMessage invalid parameter");
            return false;
        }

        ShareNoteEntity shareNoteEntity = new ShareNoteEntity();
        shareNoteEntity.setShareId(shareId);
        shareNoteEntity.setFormat(note.getFormat());
        shareNoteEntity.setTitle(note.getTitle());
        shareNoteEntity.setContent(note.getRemark());
        ArrayList<String> imgUrls = new ArrayList<>();
        shareNoteEntity.setImgUrls(imgUrls);
        // The first attachment decides the preview: an image starts a run of images, a video adds
        // its thumbnail and stops, a file adds a fixed file icon URL and stops, and anything else
        // stops. After the first, only consecutive images are added until three are collected;
        // files [image, image, audio, image] give two URLs.
        boolean extractCover = true;
        for (NotesFilesEntity files : note.getFiles()) {
            if (extractCover) {
                if (files.getFileType() == 1) {
                    imgUrls.add(buildThumbnailUrl(shareId, files.getFileId()));
                    if (imgUrls.size() == 3) {
                        break;
                    }
                } else if (files.getFileType() == 3) {
                    imgUrls.add(buildThumbnailUrl(shareId, files.getParams().getThumbnailId()));
                    break;
                } else if (files.getFileType() == 4) {
                    imgUrls.add("https://notes.example/imgs/file.jpg");
                    break;
                } else {
                    break;
                }
            } else if (files.getFileType() == 1) {
                imgUrls.add(buildThumbnailUrl(shareId, files.getFileId()));
                if (imgUrls.size() == 3) {
                    break;
                }
            } else {
                break;
            }
            extractCover = false;
        }

        final List<BaseMessage> messageSenders = new ArrayList<>();
        ShareNoteMessageSender sender = new ShareNoteMessageSender();
        sender.setShareNote(shareNoteEntity);
        UserAccount account = AccountUtil.getInstance().getNowUser();
        // The sender is the current account; both messages go to chatId with the same chat type.
        sender.setSenderId(account.imid);
        sender.setReceiverId(chatId);
        sender.setChatType(chatType);
        messageSenders.add(sender);

        // Typed text is sent as a second text message in the same batch.
        if (!TextUtils.isEmpty(extra)) {
            TextMessageSender textMessageProcesser = new TextMessageSender();
            textMessageProcesser.setSendMode(1);
            textMessageProcesser.setMessage(extra);
            textMessageProcesser.setSenderId(account.imid);
            textMessageProcesser.setReceiverId(chatId);
            textMessageProcesser.setChatType(chatType);
            messageSenders.add(textMessageProcesser);
        }

        MessageSenderManager.getInstance().sendBatch(messageSenders);
        return true;
    }

    private String buildThumbnailUrl(String shareId, String fileId) {
        // Separators are written as the entity "&amp;", which decodes to '&' only where the string
        // is read as markup.
        return Constant.NOTE_FILE_SERVER_URL + "download?biz_code=1&amp;biz_data=" + shareId
                + "&amp;fid=" + fileId + "@s_2,w_414,h_414";
    }

    /**
     * 前端请求获取分享的笔记
     */
    public void getSharedNote(String shareId) {
        JSONObject object = new JSONObject();
        try {
            object.put("shareId", shareId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClientManager.getInstance().postFastJson(Constant.NOTE_SERVER_URL + "note/share/get",
                object, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        LogUtil.D(TAG, "Note::getSharedNote--onSuccess:" + response);
                        NoteDetailsEntity sharedNote = JSONObject.parseObject(response, NoteDetailsEntity.class);
                        sharedNote.setId((int) ServerTimeLogic.getInstance().getServerTime());
                        sharedNote.setLastUpdateTime(sharedNote.getUpdateTime());
                        if (sharedNote.getCode() == 200) {
                            // Becoming the current note makes later getNoteDetail calls use this
                            // copy in place of a database lookup.
                            setCurrentNote(sharedNote);

                            //更新详情页面
                            HiApplication.getInstance().postBusEvent(new NotesDetailOtto(response));
                            //列表更新笔记
                            HiApplication.getInstance().postBusEvent(new NotesUpdateOtto(sharedNote));

                            //下载文件
                            if (!sharedNote.getFiles().isEmpty()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    LogUtil.d(TAG, "sendShareNoteMessage waiting end");
                                }
                                // 通知加载附件
                                notifyFilesReceived(sharedNote.getFiles());
                            }
                            downloadFilesInline(sharedNote.getId(), sharedNote.getFiles());
                        } else {
                            fail(sharedNote.getCode(), null);
                        }
                    }

                    @Override
                    public void fail(int errorNo, String strMsg) {
                        LogUtil.e(TAG, "onFailure:" + errorNo);
                    }
                });
    }

    /**
     * 打开笔记列表
     */
    public void openNoteList(BaseBridgeActivity activity, int chatType, long chatId) {
        if (activity == null || checkNetworkUnavailable()) {
            return;
        }

        Intent intent = new Intent(activity, NotesListActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("chatType", chatType);
        intent.putExtra("chatId", chatId);
        activity.startActivity(intent);
    }

    /**
     * 显示编辑工具面板
     */
    public void showEditPanel() {
        HiApplication.getInstance().postBusEvent(new NotesEditPanelOtto(true)); // 展示
    }

    /**
     * 隐藏编辑工具面板
     */
    public void hideEditPanel() {
        HiApplication.getInstance().postBusEvent(new NotesEditPanelOtto(false));
    }

    /**
     * 关闭页面
     */
    public void closeEditActivity() {
        Activity activity = BaseActivity.getTopActivity();
        if (activity instanceof NoteEditActivity) {
            ((NoteEditActivity) activity).focusQuite = true;
            activity.finish();
        }
    }

    /**
     * 获取笔记
     */
    private NoteDetailsEntity getNoteById(int localId) {
        return NoteDbLogic.getInstance().getNoteById(localId);
    }

    /**
     * 请求视频缩略图：bizId 1 为笔记，3 为合并消息；缩略图存入 thumbnailDir，
     * 文件服务器的 biz_data 取该业务自己的目录名（笔记目录名或合并消息的缓存键）
     */
    public void requestVideoThumbnail(String thumbnailDir, String videoFileId, String thumbnailId,
                                      int bizId, String downloadDir) {
        LogUtil.d(TAG, "Note::requestVideoThumbnail " + videoFileId + " downloadDir:" + downloadDir);
        // bizId 3 takes its folder name from MergedMessageLogic's cache key and every other bizId
        // uses getNoteDirName; bizId and that name go on into saveVideoThumbnail's parameters
        // named uid and sha256, and downloadDir is only logged.
        String bizData = bizId == 3 ? MergedMessageLogic.getInstance().buildCacheKey() : getNoteDirName();
        saveVideoThumbnail(thumbnailDir, thumbnailId, videoFileId, bizId, bizData);
    }

    /**
     * 获取视频缩略图
     */
    public void saveVideoThumbnail(final String localDir, final String thumbnailId, final String videoFileId,
                                    final int uid, final String sha256) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String localPath = localDir + videoFileId + ".jpg";
                NoteFileProxy.getInstance().downloadFile(localPath, uid, thumbnailId, videoFileId, sha256);
                VideoThumbnailOtto videoThumbnailOtto = new VideoThumbnailOtto();
                videoThumbnailOtto.setCode(200);
                videoThumbnailOtto.setLocalPath(localPath);
                videoThumbnailOtto.setThumbnailId(thumbnailId);
                videoThumbnailOtto.setVideoFileId(videoFileId);
                HiApplication.getInstance().postBusEvent(videoThumbnailOtto);
            }
        });
    }

    /**
     * 公用查看笔记文件获取
     */
    public void openFile(final Context context, final NotesFilesEntity file) {
        LogUtil.d(TAG, "Note::openFileDetail: " + file.getFileName());

        String extension = OpenFileUtil.getFileExtension(file.getLocalPath());
        boolean isDownloaded = false;
        if (!TextUtils.isEmpty(file.getLocalPath())) {
            File f = new File(file.getLocalPath());
            // The file counts as downloaded only when its length equals the recorded size.
            if (f.exists() && f.length() == file.getSize()) {
                isDownloaded = true;
            } else {
                // A partial or stale file is deleted and the path cleared, so the attachment is
                // treated as not downloaded.
                if (!f.delete()) {
                    LogUtil.e(TAG, "delete file failed");
                }
                file.setLocalPath(null);
            }
        }

        if (isDownloaded && OpenFileUtil.isPreviewable(extension)) {
            OpenFileUtil.openOfficeFile(context, file.getLocalPath(),
                    file.getFileName(), ObjectUtils.requireNonNull(extension), null, null);
        } else if (isDownloaded) { //已下载但是不能直接预览(复用聊天模块预览页面)
            FShareFile shareFile = new FShareFile();
            shareFile.filePath = file.getLocalPath();
            shareFile.fileName = file.getFileName();
            shareFile.fileReadableLength = FileUtil.formatFileSizeOneDecimal(file.getSize());
            shareFile.fileType = FileTypeDetector.detectFileType(extension);
            Intent intent = new Intent(context, FileOpenExcess.class);
            FileOpenExcess.setFShareFile(shareFile);
            context.startActivity(intent);
        } else { //随处记文件预览页面
            Intent intent = new Intent(context, NoteFileDetailActivity.class);
            intent.putExtra("EXTRA_FILE_OBJ", file);
            context.startActivity(intent);
        }
    }

    /**
     * 公用文件下载
     */
    public void downloadFile(final NoteDetailsEntity detailsEntity, final NotesFilesEntity file) {

        List<NotesFilesEntity> files = new ArrayList<>();
        files.add(file);
        NoteFileProxy.getInstance().downloadFiles(getUploadDir(), files,
                1, getNoteDirName(), new NoteFileProxy.TransferListener() {
                    @Override
                    public void onStatusChange(NoteFileProxy.FileTransferInfo fileTransferInfo) {
                        LogUtil.d(TAG, "Note::downloadFile onStatusChange： + " + fileTransferInfo.getFileId());
                        if (fileTransferInfo.getStatus() == 3) {
                            detailsEntity.updateFileLocalPath(file);
                            //存入数据库，下一次就不需要下载了
                            NoteDbLogic.getInstance().updateNoteFiles(detailsEntity.getId(), detailsEntity.getFiles());
                        }

                        UpdateFileOpStatusOttoEvent event = new UpdateFileOpStatusOttoEvent();
                        event.setFileOpStatus(fileTransferInfo);
                        HiApplication.getInstance().postBusEvent(event);
                    }
                });
    }

    /**
     * 取消下载
     */
    public void cancelFileDownload(NotesFilesEntity file) {
        NoteFileProxy.getInstance().cancelDownload(file.getFileId());
    }

    /**
     * 选取图片
     *
     * @param pc 压缩存储到本地，发送到前端
     */
    public void handlePickedPhotos(final Photo[] pc) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                for (Photo photo : pc) {
                    PicsSelectedOttoEvent event = new PicsSelectedOttoEvent();
                    PicsSelectedOttoEvent.Picture picture = new PicsSelectedOttoEvent.Picture();
                    File file = new File(photo.photoPath);
                    String targetPath = photo.photoPath;
                    // Smaller photos are used as they are, from their original path.
                    if (file.length() > 8388608L) {
                        String fileName = photo.photoPath.substring(photo.photoPath.lastIndexOf("/") + 1);
                        targetPath = Constant.IMAGE_COMPRESS_DIR + fileName;
                        if (ImageCompressor.compressWithSizeLimit(
                                photo.photoPath, Constant.IMAGE_COMPRESS_DIR, fileName, 1048576L,
                                Bitmap.Config.ARGB_8888, false, false, false).result != 1) {
                            LogUtil.e(TAG, "compress file fail：" + targetPath);
                            //压缩失败
                            continue;
                        }

                        // An empty MD5 for the compressed file is treated as a failed compression.
                        if (TextUtils.isEmpty(FileUtil.getFileMd5(Constant.IMAGE_COMPRESS_DIR + fileName))) {
                            CommonUtils.showToast(HiApplication.context.getString(R.string.note_porcessing_image_fail) + ":" + photo.photoPath);
                            LogUtil.e(TAG, "compress file fail：" + targetPath);
                            continue;
                        }
                    }
                    picture.setPath(targetPath);
                    try {
                        picture.setMd5(FileUtil.getFileMd5Buffered(targetPath));
                    } catch (Exception e) {
                        CommonUtils.showToast(HiApplication.context.getString(R.string.note_porcessing_image_fail) + ":" + photo.photoPath);
                        LogUtil.e(TAG, "Exception", e);
                        continue;
                    }
                    event.setPicture(picture);
                    HiApplication.getInstance().postBusEvent(event);
                }
            }
        });
    }

    /**
     * 新建笔记
     */
    public void openNoteEditor(Context context) {
        CreateNoteEditorerParams viewerParams = new CreateNoteEditorerParams();
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("viewerParams", viewerParams);
        context.startActivity(intent);
    }

    /**
     * 打开分享的笔记
     */
    public void openSharedNote(Context context, String url, ChatInformation chatInformation) {
        if (checkNetworkUnavailable()) {
            return;
        }

        ShareNoteViewerParams viewerParams = parseShareUrl(url);
        if (viewerParams == null) {
            CommonUtils.showToast(R.string.invalidate_url);
            return;
        }

        // 保存聊天会话信息
        this.chatInformation = chatInformation;
        // 使用分享id作为文件夹名
        noteDirName = isSingleDirName(viewerParams.getShareId()) ? viewerParams.getShareId() : null;

        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("viewerParams", viewerParams);
        context.startActivity(intent);
    }

    /**
     * 判断名称是否为单层目录名
     */
    private static boolean isSingleDirName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * 打开笔记
     */
    public void openNoteViewer(Context context, NoteDetailsEntity noteDetailsEntity) {
        NoteViewerParams viewerParams = new NoteViewerParams();
        viewerParams.setLocalNoteId(noteDetailsEntity.getId());
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("detail_data", noteDetailsEntity);
        intent.putExtra("viewerParams", viewerParams);
        context.startActivity(intent);
    }

    /**
     * 当前用户的笔记文件目录
     */
    public String getUploadDir() {
        return Constant.NOTES_FILE_DIR + AccountUtil.getInstance().getImid() + "/";
    }

    /**
     * Editor parameters for a new note; the parcel carries no fields, so writeToParcel and
     * readFromParcel both do nothing and stay in step.
     */
    public static class CreateNoteEditorerParams extends NoteEditActivity.ViewerParams
            implements Parcelable {

        CreateNoteEditorerParams() {
        }

        CreateNoteEditorerParams(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public String getUrlParams() {
            StringBuilder param = new StringBuilder("file:///android_asset/noteEditor.min.html?");
            param.append(getLangParam());
            return param.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        private void readFromParcel(Parcel in) {
        }

        public static final Creator<CreateNoteEditorerParams> CREATOR = new Creator<CreateNoteEditorerParams>() {
            @Override
            public CreateNoteEditorerParams createFromParcel(Parcel in) {
                return new CreateNoteEditorerParams(in);
            }

            @Override
            public CreateNoteEditorerParams[] newArray(int size) {
                return new CreateNoteEditorerParams[size];
            }
        };
    }

    /**
     * Editor parameters for a stored note. The page URL carries the local note id, so a note with
     * id 5 opens "noteEditor.min.html?localNoteId=5" followed by the language parameter.
     */
    public static class NoteViewerParams extends NoteEditActivity.ViewerParams implements
            Parcelable {

        private int localNoteId;
        private int format;

        NoteViewerParams() {
        }

        NoteViewerParams(Parcel in) {
            readFromParcel(in);
        }

        void setLocalNoteId(int localNoteId) {
            this.localNoteId = localNoteId;
        }

        @Override
        public String getUrlParams() {
            StringBuilder param = new StringBuilder("file:///android_asset/noteEditor.min.html?");
            param.append("localNoteId=").append(localNoteId);
            param.append(getLangParam());
            return param.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match readFromParcel: localNoteId first, then format.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(localNoteId);
            dest.writeInt(format);
        }

        private void readFromParcel(Parcel in) {
            localNoteId = in.readInt();
            format = in.readInt();
        }

        public static final Creator<NoteViewerParams> CREATOR = new Creator<NoteViewerParams>() {
            @Override
            public NoteViewerParams createFromParcel(Parcel in) {
                return new NoteViewerParams(in);
            }

            @Override
            public NoteViewerParams[] newArray(int size) {
                return new NoteViewerParams[size];
            }
        };
    }

    /**
     * Editor parameters for a shared note; the page URL carries the share id, and the parcel
     * stores shareId then format in that order.
     */
    public static class ShareNoteViewerParams extends NoteEditActivity.ViewerParams
            implements Parcelable {

        private String shareId;
        private int format;

        ShareNoteViewerParams() {
        }

        ShareNoteViewerParams(Parcel in) {
            readFromParcel(in);
        }

        String getShareId() {
            return shareId;
        }

        void setShareId(String shareId) {
            this.shareId = shareId;
        }

        void setFormat(int format) {
            this.format = format;
        }

        @Override
        public String getUrlParams() {
            StringBuilder param = new StringBuilder("file:///android_asset/noteEditor.min.html?");
            param.append("shareId=").append(shareId);
            param.append(getLangParam());
            return param.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(shareId);
            dest.writeInt(format);
        }

        private void readFromParcel(Parcel in) {
            shareId = in.readString();
            format = in.readInt();
        }

        public static final Creator<ShareNoteViewerParams> CREATOR = new Creator<ShareNoteViewerParams>() {
            @Override
            public ShareNoteViewerParams createFromParcel(Parcel in) {
                return new ShareNoteViewerParams(in);
            }

            @Override
            public ShareNoteViewerParams[] newArray(int size) {
                return new ShareNoteViewerParams[size];
            }
        };
    }

    /**
     * 解析HTTP URL中的参数
     */
    private ShareNoteViewerParams parseShareUrl(String url) {
        Uri uri = Uri.parse(url);
        ShareNoteViewerParams shareNoteViewerParams = new ShareNoteViewerParams();

        try {
            String shareId = uri.getQueryParameter("shareId");
            if (TextUtils.isEmpty(shareId)) {
                return null;
            }
            shareNoteViewerParams.setShareId(shareId);
            String formatS = uri.getQueryParameter("format");
            if (!TextUtils.isEmpty(formatS)) {
                int format = Integer.parseInt(formatS);
                shareNoteViewerParams.setFormat(format);
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return shareNoteViewerParams;
    }

    /**
     * 选择分享目标
     */
    private void selectChatAndShare(final SelectActivity activity, final ChatInformation chatInfo,
                                    final NoteDetailsEntity noteDetailsEntity) {
        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);
        selectParameters.setSelectType(31);
        selectParameters.setLimit(1);
        selectParameters.setSingleSelect(true);
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(final Activity[] frontActivities, final SparseArray<List<Long>> selected) {
                ShareMultiActionReportUtil.operate = 3;
                ShareMultiDialogLogic.getInstance().shareNote(activity, noteDetailsEntity, frontActivities, selected, new ShareMultiDialogLogic.ShareDialogCallback() {
                    @Override
                    public boolean onLeftClick() {
                        return true;
                    }

                    @Override
                    public boolean onRightClick(EditText editText) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                        if (checkNetworkUnavailable()) {
                            return false;
                        }

                        if (!TextUtils.isEmpty(editText.getText().toString())) {
                            ShareMultiActionReportUtil.addMsg = 1;
                        }
                        List<ChatInformation> notes = new ArrayList<>();
                        notes.add(chatInfo);
                        List<BaseMessage> msgList = new ArrayList<>();
                        for (int i = 0; i < selected.size(); i++) {
                            // Each key of the selection is used as a chat type and each value
                            // under it as a target chat id.
                            for (long uid : selected.valueAt(i)) {
                                msgList.addAll(MessageLogic.getInstance().buildForwardMessages(notes,
                                        selected.keyAt(i), uid, editText.getText().toString()));
                            }
                        }

                        MessageSenderManager.getInstance().sendBatch(msgList);
                        CommonUtils.showToast(R.string.sendok);

                        ShareMultiActionReportUtil.reportShareMultiAction(selected);

                        finishActivities(frontActivities);
                        return true;
                    }
                });
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        });
        ActivityNavigator.startShareMultiTargetSelect(activity, selectParameters, null);
    }

    /**
     * 选择分享目标
     */
    void selectAndSendNote(final SelectActivity activity, final NoteDetailsEntity noteDetailsEntity) {
        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);
        selectParameters.setSelectType(31);
        selectParameters.setLimit(1);
        selectParameters.setSingleSelect(true);
        activity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(final Activity[] frontActivities, final SparseArray<List<Long>> selected) {
                ShareMultiActionReportUtil.operate = 3;
                ShareMultiDialogLogic.getInstance().shareNote(activity, noteDetailsEntity, frontActivities, selected, new ShareMultiDialogLogic.ShareDialogCallback() {
                    @Override
                    public boolean onLeftClick() {
                        return true;
                    }

                    @Override
                    public boolean onRightClick(EditText editText) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                        if (checkNetworkUnavailable()) {
                            return false;
                        }
                        if (!TextUtils.isEmpty(editText.getText().toString())) {
                            ShareMultiActionReportUtil.addMsg = 1;
                        }
                        int sendedCount = 0;
                        for (int i = 0; i < selected.size(); i++) {
                            for (long uid : selected.valueAt(i)) {
                                sendedCount++;
                                // Pauses one second each time the running count reaches a multiple
                                // of the processor count; with 4 processors the pause comes before
                                // the 4th, 8th and later requests.
                                if (sendedCount % Runtime.getRuntime().availableProcessors() == 0) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        LogUtil.d(TAG, "notesLogic waiting end");
                                    }
                                }
                                createShareNote(noteDetailsEntity, selected.keyAt(i), uid, editText.getText().toString());
                            }
                        }
                        CommonUtils.showToast(R.string.sendok);

                        ShareMultiActionReportUtil.reportShareMultiAction(selected);

                        finishActivities(frontActivities);
                        return true;
                    }
                });
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        });
        ShareMultiActionReportUtil.entry = 4;
        ActivityNavigator.startShareMultiTargetSelect(activity, selectParameters, null);
    }

    /**
     * Finishes the screens from the last array entry to the first.
     */
    void finishActivities(Activity[] frontActivities) {
        for (int i = frontActivities.length - 1; i >= 0; i--) {
            Activity activity = frontActivities[i];
            activity.finish();
        }
    }

    /**
     * 根据笔记详情获取笔记标题
     */
    public static String getNoteTitle(Context context, NoteDetailsEntity noteDetailsEntity) {
        String info = "";
        if (TextUtils.isEmpty(noteDetailsEntity.getTitle())) { // 标题
            if (TextUtils.isEmpty(noteDetailsEntity.getRemark())) {
                if (!noteDetailsEntity.getFiles().isEmpty()) {
                    NotesFilesEntity fileEntity = noteDetailsEntity.getFiles().get(0);
                    int fileTypeRes = 0;
                    switch (fileEntity.getFileType()) {
                        case 1:
                            fileTypeRes = R.string.merged_msg_photo;
                            break;
                        case 2:
                            fileTypeRes = R.string.merged_msg_audio;
                            break;
                        case 3:
                            fileTypeRes = R.string.merged_msg_video;
                            break;
                        case 4:
                            info = "[" + context.getString(R.string.merged_msg_file) + "]";
                            info += fileEntity.getFileName();
                            return info;
                    }
                    if (fileTypeRes != 0) {
                        info = "[" + context.getString(fileTypeRes) + "]";
                    }
                }
            } else {
                info = noteDetailsEntity.getRemark();
            }
        } else {
            info = noteDetailsEntity.getTitle();
        }
        return info;
    }

    /**
     * 检测网络是否可用
     */
    public static boolean checkNetworkUnavailable() {
        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
            Handler mainHandler = new Handler(
                    Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    DialogLogic.getInstance().showStringResDialogCancelable(R.string.network_tile,
                            R.string.not_network_content, R.string.network_know_btn,
                            new DialogLogic.DialogCallback() {
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                @Override
                                public boolean rightLogic() {
                                    return true;
                                }
                            }, false);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Turns a note's stored chat type into the type used to open a chat: 1 and 2 stay the same, 3
     * becomes 6, and every other value, including 4, becomes 7.
     */
    int toChatType(int chatType) {
        switch (chatType) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 6;
            default:
                return 7;
        }
    }

    private static final String TAG = "NotesLogic";
}

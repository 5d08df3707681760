/*
 * Connects a web page's note editor to the native note logic. Each bridge method reads the page's
 * JSON payload through a JsCallbackHelper, calls NotesLogic, and answers with notifySuccess or
 * callFail. Methods whose results arrive later first pass a listener to registerJsFunction under
 * one of the string keys below, so the loaded notes, save and delete outcomes, thumbnails and file
 * status reach the page afterwards. Saving, deleting, sharing, locating and opening files act on
 * the note NotesLogic reports as current, not on the id the page sends. saveNote and deleteNote
 * post a QuitNoteViewerOttoEvent on the application bus before doing their own work.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.message.mergedmessage.entity.FileEntity;
import com.baidu.hi.notes.bean.EditorSettings;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesCreateEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.otto.EditorSettingsOtto;
import com.baidu.hi.notes.otto.QuitNoteViewerOttoEvent;
import com.baidu.hi.notes.util.FaceUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.webapp.utils.ResultCallback;

import java.util.List;

/**
 * notes Module
 */
public class ServiceNoteModule extends HiModule {
    private static final String TAG = "ServiceNoteModule";

    /**
     * Keys passed to registerJsFunction; the string value is the key, so renaming a value changes
     * which registration a result is delivered to.
     */
    public static final String NOTES_ON_RECEIVE_NOTE = "noteOnReceiveNote";

    public static final String NOTES_ON_RECEIVE_NOTE_BODY = "noteOnReceiveNoteBody";

    public static final String NOTES_ON_RECEIVE_FILE = "noteOnReceiveFile";

    public static final String NOTES_SHOW_EDITOR_PANEL = "noteShowEditorPanel";

    public static final String NOTES_SAVE_LISTENER = "notesSaveListener";

    public static final String NOTES_VIDEO_THUMBNAIL_LISTENER = "loadVideoThumbnailListener";

    public static final String NOTES_DELETE_LISTENER = "notesDeleteListener";

    public static final String NOTES_FILE_STATUS_LISTENER = "fileStatusListener";

    /**
     * The same methods are reachable under the generic "service" namespace and under "note".
     */
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", ServicePlatform.MODULE_NOTE};
    }

    /**
     * Registers forwarders for the three optional page callbacks, then starts loading by
     * localNoteId or by shareId. The loaded data comes back later through those forwarders, so
     * success here only means the request started. localNoteId wins when both keys are present.
     * Traces: {"localNoteId":5} fetches note 5 on the pool; {"localNoteId":0} fails;
     * {"shareId":"abc"} fetches the shared note; a payload with neither key fails.
     */
    @JSBridgeMethod
    public void loadNote(JBMap data) {
        LogUtil.d(TAG, "Note::loadNote");
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        final JBCallback onReceiveNote = data.getCallback("onReceiveNote");
        final JBCallback onReceiveNoteBody = data.getCallback("onReceiveNoteBody");
        final JBCallback onReceiveFile = data.getCallback("onReceiveFile");
        registerJsFunction(NOTES_ON_RECEIVE_NOTE, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                // The page may omit any callback; the forwarder is still registered and then does
                // nothing.
                if (onReceiveNote != null) {
                    LogUtil.d(TAG, "Note::onReceiveNote:" + data);
                    onReceiveNote.apply(data);
                }
            }
        });

        registerJsFunction(NOTES_ON_RECEIVE_NOTE_BODY, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                if (onReceiveNoteBody != null) {
                    LogUtil.d(TAG, "Note::onReceiveNoteBody:" + data);
                    onReceiveNoteBody.apply(data);
                }
            }
        });

        registerJsFunction(NOTES_ON_RECEIVE_FILE, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                if (onReceiveFile != null) {
                    LogUtil.d(TAG, "Note::onReceiveFile:" + data);
                    onReceiveFile.apply(data);
                }
            }
        });
        // A payload that does not parse to an object, or has a wrong value type, ends in the catch
        // and reports "Note::data fail".
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            if (jsonObject.containsKey("localNoteId")) {
                // getInteger returns an Integer, so a key that is present with a null value throws
                // while unboxing and lands in the catch.
                final int localNoteId = jsonObject.getInteger("localNoteId");
                if (localNoteId != 0) {
                    // The detail fetch runs off the calling thread, and success is reported at
                    // once without waiting for it.
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            NotesLogic.getInstance().getNoteDetail(localNoteId);
                        }
                    });
                    hiMap.notifySuccess();
                } else {
                    hiMap.callFail("Note::localNoteId is empty");
                }

            } else if (jsonObject.containsKey("shareId")) {
                String shareId = jsonObject.getString("shareId");
                if (!TextUtils.isEmpty(shareId)) {
                    // Unlike the local-id path, the shared-note fetch is started on the calling
                    // thread.
                    NotesLogic.getInstance().getSharedNote(shareId);
                    hiMap.notifySuccess();
                } else {
                    hiMap.callFail("Note::localNoteId is empty");
                }
            } else {
                hiMap.callFail("Note::localNoteId is empty");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail("Note::data fail");
        }
    }

    /**
     * Registers the panel listener, then asks NotesLogic to show the edit panel; hideEditorPanel
     * registers under the same NOTES_SHOW_EDITOR_PANEL key.
     */
    @JSBridgeMethod
    public void showEditorPanel(JBMap data) {
        LogUtil.d(TAG, "Note::showEditorPanel");
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        registerJsFunction(NOTES_SHOW_EDITOR_PANEL, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                hiMap.callListener(data);
            }
        });
        NotesLogic.getInstance().showEditPanel();
        hiMap.notifySuccess();

    }

    @JSBridgeMethod
    public void hideEditorPanel(JBMap data) {
        LogUtil.d(TAG, "Note::hideEditorPanel");
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        registerJsFunction(NOTES_SHOW_EDITOR_PANEL, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                hiMap.callListener(data);
            }
        });
        NotesLogic.getInstance().hideEditPanel();
        hiMap.notifySuccess();
    }

    /**
     * Posts quit cause 1, registers the save listener, then branches on the payload's "note"
     * object. If it has a localNoteId, the current note is updated in place on the pool. Otherwise
     * a new note is created when a title or files are present. Exceptions thrown inside the pooled
     * Runnable happen later on another thread, so this method's catch never sees them. When "note"
     * is absent, neither notifySuccess nor callFail is called.
     */
    @JSBridgeMethod
    public void saveNote(JBMap data) {
        LogUtil.d(TAG, "Note::saveNote");
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        QuitNoteViewerOttoEvent quitNoteViewerOttoEvent = new QuitNoteViewerOttoEvent();
        // deleteNote posts the same event type with cause 2.
        quitNoteViewerOttoEvent.setQuitCause(1);
        HiApplication.getBus().post(quitNoteViewerOttoEvent);
        registerJsFunction(NOTES_SAVE_LISTENER, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                hiMap.callListener(data);
            }
        });
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            LogUtil.D(TAG, "Note::saveNote:" + jsonObject);
            final JSONObject note = jsonObject.getJSONObject("note");
            if (note != null) {
                if (note.containsKey("localNoteId")) {
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {

                            // The update goes into the object returned by getCurrentNote; the
                            // localNoteId value in the payload is only tested for presence.
                            NoteDetailsEntity curNote = NotesLogic.getInstance().getCurrentNote();
                            curNote.setContent(note.getString("content"));
                            curNote.setRemark(note.getString("abstract"));
                            curNote.setTitle(note.getString("title"));
                            // The content hash is cleared whenever the content is replaced.
                            curNote.setContentMD5("");
                            curNote.setUpdateTime(ServerTimeLogic.getInstance().getServerTime());
                            // "files" is read as a JSON array string and mapped to
                            // NotesFilesEntity objects.
                            List<NotesFilesEntity> filesEntities = JSONArray.parseArray(note.getString("files"), NotesFilesEntity.class);
                            curNote.setFiles(filesEntities);

                            NotesLogic.getInstance().updateNote(curNote);
                        }
                    });
                } else {
                    //过滤
                    if (!TextUtils.isEmpty(note.getString("title")) || !TextUtils.isEmpty(note.getString("files"))) {
                        // Traces: title "" with files "[]" is created because files is non-empty;
                        // title "A" with no files is created; both empty is skipped, yet success
                        // is still reported below.
                        NotesCreateEntity curNote = new NotesCreateEntity();
                        curNote.setUpdateTime(ServerTimeLogic.getInstance().getServerTime());
                        // The create time is copied from the update time, so a new note starts
                        // with both stamps equal.
                        curNote.setCreateTime(curNote.getUpdateTime());
                        curNote.setContent(note.getString("content"));
                        curNote.setFromType(1);
                        curNote.setFormat(1);
                        curNote.setRemark(note.getString("abstract"));
                        curNote.setTitle(note.getString("title"));
                        List<NotesFilesEntity> filesEntities = JSONArray.parseArray(note.getString("files"), NotesFilesEntity.class);
                        curNote.setFiles(filesEntities);
                        NotesLogic.getInstance().createNoteAsync(curNote);
                    }
                }
                hiMap.notifySuccess();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }

    }

    /**
     * Posts quit cause 2, registers the delete listener, then deletes the current note by its own
     * id. The payload's localNoteId must be non-empty: {"localNoteId":7} reads as "7" through
     * getString and is accepted. When it is empty the edit activity is closed instead, and no
     * success is reported.
     */
    @JSBridgeMethod
    public void deleteNote(JBMap data) {
        LogUtil.d(TAG, "Note::deleteNote");
        QuitNoteViewerOttoEvent quitNoteViewerOttoEvent = new QuitNoteViewerOttoEvent();
        quitNoteViewerOttoEvent.setQuitCause(2);
        HiApplication.getBus().post(quitNoteViewerOttoEvent);
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        registerJsFunction(NOTES_DELETE_LISTENER, new ResultCallback<String>() {
            @Override
            public void call(String data) {
                hiMap.callListener(data);
            }
        });
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            String localNoteId = jsonObject.getString("localNoteId");
            if (!TextUtils.isEmpty(localNoteId)) {
                // The second argument is true.
                NotesLogic.getInstance().deleteNote(NotesLogic.getInstance().getCurrentNote().getId(), true);
                hiMap.notifySuccess();
            } else {
                NotesLogic.getInstance().closeEditActivity();
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }

    /**
     * With a localNoteId, a true shareOrCancel and an all-digit id, the current note is shared.
     * With shareOrCancel false, nothing runs and nothing is reported. With an empty id, the
     * current panel's note is shared. getContext() must be a SelectActivity; any other context
     * throws ClassCastException, which is reported through callFail.
     */
    @JSBridgeMethod
    public void share(JBMap data) {
        LogUtil.d(TAG, "share");
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            String target = jsonObject.getString("localNoteId");
            Boolean shareOrCancel = jsonObject.getBoolean("shareOrCancel");
            if (!TextUtils.isEmpty(target)) {
                if (shareOrCancel) {
                    // isDigitsOnly("12") is true and is accepted; "a1" is rejected with "invalid
                    // parameter".
                    if (TextUtils.isDigitsOnly(target)) {
                        NotesLogic.getInstance().shareNoteById((SelectActivity) getContext(), NotesLogic.getInstance().getCurrentNote().getId());
                        hiMap.notifySuccess();
                    } else {
                        hiMap.callFail("invalid parameter");
                        LogUtil.e(TAG, "invalid parameter");
                    }
                }
            } else {//share current panel
                NotesLogic.getInstance().shareCurrentNote((SelectActivity) getContext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }

    }

    /**
     * Reads no payload; it opens the chat linked to the current note, and fails when there is
     * none.
     */
    @JSBridgeMethod
    public void locateToMessage(JBMap data) {
        LogUtil.d(TAG, "locateToMessage");
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            NoteDetailsEntity note = NotesLogic.getInstance().getCurrentNote();
            if (note != null) {
                NotesLogic.getInstance().openNoteChat(getContext(), note);
                hiMap.notifySuccess();
            } else { //invalid parameter
                hiMap.callFail("invalid parameter");
                LogUtil.e(TAG, "invalid parameter");
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }

    /**
     * Acknowledges the call first, then builds the face list from "faceIds" and sends
     * {"code":200,"faces":[...]} through callListener. The result is therefore delivered as a
     * listener event, not in the success reply.
     */
    @JSBridgeMethod
    public void loadFace(JBMap data) {
        LogUtil.d(TAG, "Note::loadFace");
        JSONObject result = new JSONObject();
        result.put("code", 200);
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            final JSONArray faceIds = jsonObject.getJSONArray("faceIds");
            hiMap.notifySuccess();
            JSONArray faces = FaceUtil.buildFaces(faceIds);
            result.put("faces", faces);
            hiMap.callListener(result.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }

    /**
     * Registers a forwarder to the page's "listener" callback, which receives thumbnails once the
     * request finishes. The storage location and type depend on whether a current note exists.
     * With one, type is 1 and both paths use NotesLogic's upload dir. Without one, type is 3 and
     * both paths use MergedMessageLogic's download dir.
     */
    @JSBridgeMethod
    public void loadVideoThumbnail(final JBMap data) {
        LogUtil.d(TAG, "Note::loadVideoThumbnail:" + data);
        final JsCallbackHelper hiMap = new JsCallbackHelper(data);
        JBCallback callBack = data.getCallback("listener");
        final JBCallback listener = callBack;
        registerJsFunction(NOTES_VIDEO_THUMBNAIL_LISTENER, new ResultCallback<String>() {
            @Override
            public void call(String s) {
                listener.apply(s);
            }
        });
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            String videoFileId = jsonObject.getString("videoFileId");
            String thumbnailId = jsonObject.getString("thumbnailId");

            int type = 1;
            String downloadPath;
            String thumbnailPath;
            if (NotesLogic.getInstance().getCurrentNote() == null) {
                type = 3;
                downloadPath = MergedMessageLogic.getInstance().getDownloadDir();
                thumbnailPath = MergedMessageLogic.getInstance().getDownloadDir();
            } else {
                downloadPath = NotesLogic.getInstance().getUploadDir();
                thumbnailPath = NotesLogic.getInstance().getUploadDir();
            }

            // At least one of videoFileId or thumbnailId must be non-empty; when both are empty
            // the method returns before notifySuccess.
            if (!TextUtils.isEmpty(videoFileId) || !TextUtils.isEmpty(thumbnailId)) {
                NotesLogic.getInstance().requestVideoThumbnail(thumbnailPath, videoFileId, thumbnailId, type, downloadPath);
            } else {
                hiMap.callFail("invalid videoFileId:" + videoFileId + " thumbnailId:" + thumbnailId);
                return;
            }
            hiMap.notifySuccess();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }

    /**
     * Copies the formatting flags, font size, body style and color from the payload into an
     * EditorSettings and posts it on the application bus. An empty payload still reports success
     * but posts nothing. Any parse or conversion error goes to callFail.
     */
    @JSBridgeMethod
    public void editorSettings(JBMap data) {
        LogUtil.d(TAG, "Note::editorSettings:" + data);
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            final JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            EditorSettings settings = new EditorSettings();
            if (!TextUtils.isEmpty(hiMap.getDataString())) {
                JSONObject.parseObject(hiMap.getDataString(), EditorSettings.class);
                settings.setBold(jsonObject.getBoolean("isBold"));
                settings.setItalic(jsonObject.getBoolean("isItalic"));
                settings.setUnderline(jsonObject.getBoolean("isUnderline"));
                settings.setStrike(jsonObject.getBoolean("isStrike"));
                settings.setUl(jsonObject.getBoolean("isUl"));
                settings.setOl(jsonObject.getBoolean("isOl"));
                settings.setFontSize(jsonObject.getInteger("fontSize"));
                settings.setBodyStyle(jsonObject.getString("bodyStyle"));
                settings.setColor(jsonObject.getString("color"));
                EditorSettingsOtto editorSettingsOtto = new EditorSettingsOtto();
                editorSettingsOtto.setEditorSettings(settings);
                HiApplication.getBus().post(editorSettingsOtto);
            }
            hiMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }

    /**
     * Only registers a forwarder from NOTES_FILE_STATUS_LISTENER to the page's "listener" callback
     * and reports success. Status updates arrive later through that key.
     */
    @JSBridgeMethod
    public void updateFileOpStatus(JBMap data) {
        LogUtil.d(TAG, "Note::updateFileOpStatus:" + data);
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        JBCallback callBack = data.getCallback("listener");
        final JBCallback listener = callBack;
        registerJsFunction(NOTES_FILE_STATUS_LISTENER, new ResultCallback<String>() {
            @Override
            public void call(String s) {
                LogUtil.d(TAG, "Note::updateFileOpStatus:" + s);
                listener.apply(s);
            }
        });
        hiMap.notifySuccess();
    }

    @JSBridgeMethod
    public void openFileDetail(JBMap data) {
        LogUtil.d(TAG, "Note::openFileDetail:" + data);
        JsCallbackHelper hiMap = new JsCallbackHelper(data);
        try {
            JSONObject jsonObject = JSONObject.parseObject(hiMap.getDataString());
            // JSONArray inherits the static parseObject from fastjson's JSON, so this parses the
            // "file" string into a single FileEntity.
            FileEntity fileEntity = JSONArray.parseObject(jsonObject.getString("file"), FileEntity.class);
            // An empty messageFid marks a file attached to the note itself, so the current note's
            // id is stored as its localNoteId before opening.
            if (TextUtils.isEmpty(fileEntity.getMessageFid())) // from notes
            {
                fileEntity.setLocalNoteId(NotesLogic.getInstance().getCurrentNote().getId());
            }
            NotesLogic.getInstance().openFile(getContext(), fileEntity);
            hiMap.notifySuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception" + e);
            hiMap.callFail(e.getMessage());
        }
    }
}

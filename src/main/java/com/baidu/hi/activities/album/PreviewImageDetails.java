/*
 * Shows a swipeable full-screen gallery of chat images, opening at the image the caller picked. It
 * lets the user forward, save, edit, add as a sticker, locate, QR-scan or share the current image
 * to an extension. initParam reads the launch extras and starts a DataLoader task. loadData builds
 * the MessageChat list from the chat database, the static picture-wall list or a serialized
 * ChatInformation list, and preparePathList turns that list into photoList. loadFinish installs an
 * ImagePagerAdapter, whose setPrimaryItem asks ImageLoader2 for the selected page's image with
 * this activity as callback. onImageResponse matches each result to a TouchHolder by a key built
 * from the request and updates only the holder whose priority is 2.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.PictureWallActivity;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.image.GifDrawableCache;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.QRScanThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview activity built on BasePreviewImageDetails. It is also the pager's page listener, the
 * ImageCallback for every image load it starts, and the DataLoadListener for the background list
 * load. All three paths read and write currentPosition and photoList.
 */
@SuppressLint("InflateParams")
public class PreviewImageDetails extends BasePreviewImageDetails
    implements ViewPagerGestureCompat.OnPageEventListener,
    ImageCallback, DataLoadListener {

    /**
     * 图片下载完成后 立即进入编辑模式
     */
    public static final String EDIT_IMAGE_AFTER_DOWNLOAD = "EDIT_IMAGE_AFTER_DOWNLOAD";

    private static final String TAG = "PreviewImageDetails";
    /**
     * Values compared case-insensitively with the "start_activity_from" extra. The chat-history
     * value makes initDateList query the database; the picture-wall value makes it read
     * pictureWallEntities.
     */
    public static final String START_ACTIVITY_FROM_CHAT_HISTORY = "start_activity_from_chat_history";
    public static final String START_ACTIVITY_FROM_PICTURE_WALL = "start_activity_from_picture_wall";
    /**
     * Extra holding a serialized ArrayList of ChatInformation, read only when the launch source is
     * neither chat history nor picture wall.
     */
    private static final String KEY_IMAGES_ARRAY = "key_images_array";
    /**
     * Extra compared with getTouchHolderKeyByMessageChat of each loaded message to find the
     * starting page in the chat-history branch.
     */
    public static final String KEY_IMAGES_CURRENT_THUMBNAIL = "key_images_current_thumbnail";
    /**
     * Read as the chat type integer. 2 selects the group table, 6 the topic table and any other
     * value the one-to-one table; 7 also hides the picture-wall entry.
     */
    public static final String KEY_IMAGES_ISGROUP = "key_images_is_group";
    /**
     * Task id passed to DataLoader in initParam and matched again in loadData and loadFinish.
     */
    private static final int GET_LIST_DATA = 100;
    /**
     * Static list set by setPictureWallEntity before launch. initDateList consumes it once and
     * then clears it, and onDestroy clears it again, so a new preview never sees a previous list.
     */
    private static List<PictureWallEntity> pictureWallEntities;
    /**
     * True only when the launch extra names chat history. It chooses the database branch in
     * initDateList and shows the picture-wall entry.
     */
    private boolean isFromChat;
    /**
     * One Photo per loaded message, at the same index as its pager page. It stays null until
     * preparePathList runs, which is why most methods check it first.
     */
    Photo photoList[];
    /**
     * Index of the page shown. It is set from the launch extras or the key search during loading,
     * then by onPageSelected as the user swipes.
     */
    int currentPosition = 0;
    /**
     * Set from EDIT_IMAGE_AFTER_DOWNLOAD. startImageEdit clears it after the first launch, so the
     * editor opens at most once per preview for this reason.
     */
    private boolean shouldGoImageEdit = false;

    /**
     * Held in a final field so the same DetailsHandler is returned by initHandler for the
     * activity's whole life.
     */
    private final DetailsHandler handler = new DetailsHandler(this);
    /**
     * Page most recently instantiated after holder set-up. -1 means no direction can be derived
     * yet, so nextRight keeps its previous value.
     */
    int lastPosition = -1;
    /**
     * True when the newest instantiated page is at or right of lastPosition. changePriorityNext
     * uses it to decide which way to rotate holders.
     */
    boolean nextRight = true;
    /**
     * False until the first pages have holders with priorities 1, 2 and 3 as needed.
     * refreshPhotoAdapter resets it with each new adapter.
     */
    boolean hasInitTouchHolder = false;

    /**
     * Chat id and type from the intent. The locate action uses them only when MessageLogic reports
     * 0 for the current chat.
     */
    long chatId;
    int chatType;

    /**
     * Supplies DetailsHandler to the base class; message 0 on it leads to refreshCurrentFullImage.
     */
    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected boolean showPageNum() {
        return false;
    }

    /**
     * Opens the action dialog for the current image and starts a background QR scan of its file,
     * so the scan result is ready by the time the last item is chosen.
     */
    void showMenu() {
        LogUtil.i(TAG, "showMenu");
        // Returns quietly when the list is not loaded yet or the index is out of range.
        if (photoList == null || photoList.length <= currentPosition || photoList[currentPosition] == null) {
            return;
        }

        // Only an image already held as a middle or full file can be acted on. Thumbnails and
        // other fallback paths show an error toast instead.
        if (!photoList[currentPosition].photoPath.startsWith(Constant.MIDDLE_IMAGE_DIR)
            && !photoList[currentPosition].photoPath.startsWith(Constant.FULL_IMAGE_DIR)) {
            CommonUtils.showToast(R.string.image_preview_error);
            return;
        }

        // Prevents stacking a second dialog and starting a second scan while one is open.
        if (customDialog != null && customDialog.dialog.isShowing()) {
            return;
        }

        // 解析二维码
        String currentPath = null;
        if (photoList != null && photoList.length > currentPosition && currentPosition >= 0) {
            currentPath = photoList[currentPosition].photoPath;
        }
        if (currentPath != null && !currentPath.isEmpty()) {
            // qrScanThread reports to qRScanHandler. The scan-item branch below reads qrResult,
            // the value that flow leaves behind, only when the user picks it.
            qrScanThread = new QRScanThread(qRScanHandler, currentPath);
            qrScanThread.start();
        }

        String menuTitle = getString(R.string.chat_image_menu_title);
        String menuItems[];

        String preview_image_menu_items_forward = getString(R.string.chat_preview_image_menu_items_forward);
        String preview_image_menu_items_save = getString(R.string.chat_preview_image_menu_items_save);
        String chat_preview_image_menu_items_edit = getString(R.string.chat_preview_image_menu_items_edit);
        String cface_add_custom = getString(R.string.chat_preview_image_menu_items_save_to_sticker);

        String preview_image_menu_items_scan_qacode = getString(R.string.chat_preview_image_menu_items_scan_qacode);
        String picture_wall_location = getString(R.string.picture_wall_location_chat_message);

        // Positions 0 to 2 are fixed: forward, save, edit. The three items added after the
        // extension call are found by their distance from the end, so they keep working however
        // many entries come before them.
        List<String> menuItemList = new ArrayList<>();

        menuItemList.add(preview_image_menu_items_forward);
        menuItemList.add(preview_image_menu_items_save);
        menuItemList.add(chat_preview_image_menu_items_edit);

        // 聊天消息菜单 - 第三方扩展
        List<EappEntity> sortEntityList = EappLogic.getInstance()
                .getSortedExtensionNames(menuItemList, 3);
        // Sticker, locate and scan are appended last, so they are always the final three entries
        // of menuItems.
        menuItemList.add(cface_add_custom);
        menuItemList.add(picture_wall_location);
        menuItemList.add(preview_image_menu_items_scan_qacode);

        menuItems = menuItemList.toArray(new String[0]);
        customDialog = DialogLogic.getInstance().showListDialogBuilder(
                this,
                menuTitle,
                menuItems,
                true,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        ChatInformation chatInformation;
                        // Cases 0 to 2 map straight to the fixed leading items. Every other
                        // position goes to the default branch.
                        switch (position) {
                            case 0:
                                // 转发
                                MessageChat messageChat = photoList[currentPosition].messageChat;
                                if (messageChat != null) {
                                    // Fields are filled as named here. Unlike the extension-share
                                    // branch below, this one also copies the extra flag as the
                                    // display image type.
                                    ChatInformation info = new ChatInformation();
                                    info.setMsgBody(messageChat.getMsgBody());
                                    info.setDisplayImageType(messageChat.getExtraFlag());
                                    info.setDisplayMsgType(messageChat.getContentType());
                                    info.setThumbnailUrl(messageChat.getDisplayFileName());
                                    info.setSharedTitle(messageChat.getLocalPath());
                                    info.setServerTime(messageChat.getSequence());
                                    info.setRetryCount(messageChat.getImageHeight());
                                    info.setUploadState(messageChat.getImageWidth());
                                    info.setOppositeUid(messageChat.getOppositeUid());
                                    info.setMsgInOut(messageChat.isInOut());

                                    List<ChatInformation> dataList = new ArrayList<>();
                                    dataList.add(info);
                                    MessageLogic.getInstance().forwardMessages(PreviewImageDetails.this,
                                            dataList, false, true, true);
                                }
                                break;

                            case 1:
                                // 保存到相册
                                String currentPath = getCurrentPath();
                                if (currentPath != null) {
                                    ImageUtils.saveImageToAlbum(currentPath);
                                }
                                break;

                            case 2:
                                // 编辑图片
                                String currentPath1 = getCurrentPath();
                                if (currentPath1 != null) {
                                    startImageEdit(currentPath1, true);
                                }
                                break;
                            default:
                                // Trailing items are matched from the end. With two extension
                                // entries the list has 8 items: position 7 is scan, 6 is locate, 5
                                // is sticker, and 3 and 4 fall through to extension sharing.
                                if (position == menuItemList.size() - 1) {
                                    // 解析二维码
                                    BeepOrigin.getInstance().markFromQrImageAndScan();
                                    QrCodeLogic.getInstance().handleQrResult(PreviewImageDetails.this,
                                            qrResult);
                                } else if (position == menuItemList.size() - 2) {
                                    // 定位到聊天消息
                                    if (!NetworkUtil.checkConnectedWithToast()) {
                                        // Locating needs the network; the check shows its own
                                        // toast and the branch stops.
                                        break;
                                    }
                                    MessageChat messageChat1 = photoList[currentPosition].messageChat;
                                    if (messageChat1 != null) {
                                        // MessageLogic's current chat wins. A value of 0 from it
                                        // falls back to the id and type that came with the intent.
                                        long chatId = MessageLogic.getInstance().getCurrentChatId();
                                        int chatType = MessageLogic.getInstance().getCurrentChatType();
                                        MessageLogic.getInstance().locateChatMessage(
                                            PreviewImageDetails.this,
                                            chatId == 0 ? PreviewImageDetails.this.chatId : chatId,
                                            chatType == 0 ? PreviewImageDetails.this.chatType : chatType,
                                            messageChat1.getsMsgId2(), messageChat1.getMsgKeyOne());
                                    }
                                } else if (position == menuItemList.size() - 3) {
                                    // 保存/收藏表情
                                    MessageChat messageChat1 = photoList[currentPosition].messageChat;
                                    // The sticker is built from the message, so a picture-wall or
                                    // extra-based entry without a message is only logged.
                                    if (messageChat1 == null) {
                                        LogUtil.e(TAG,
                                                "CFACE::add custom from LOCAL fail beacuse MessageChat is null.");
                                        break;
                                    }

                                    List<MessageChat> messageChatList = new ArrayList<>();
                                    messageChatList.add(messageChat1);
                                    List<ChatInformation> chatInformationList =
                                          MessageLogic.getInstance().toChatInformationList(messageChatList, false);
                                    // Only the first converted item is used, because exactly one
                                    // message was passed in.
                                    ChatInformation chatInformation1 = chatInformationList.get(0);
                                    if (chatInformation1 == null) {
                                        LogUtil.e(TAG,
                                                "CFACE::add custom from LOCAL fail beacuse chatInformation is null.");
                                        break;
                                    }

                                    // Always uses the middle-size file, whatever path the Photo
                                    // currently shows. url, md5 and ext are passed empty.
                                    String path = Constant.MIDDLE_IMAGE_DIR + messageChat1.getDisplayFileName();
                                    addCustomFace(path, "", "", "", chatInformation1);
                                } else {
                                    // eapp分享
                                    // 聊天窗口-聊天消息-三方分享
                                    MessageChat mc = photoList[currentPosition].messageChat;
                                    if (mc != null) {
                                        chatInformation = new ChatInformation();
                                        chatInformation.setMsgBody(mc.getMsgBody());
                                        chatInformation.setDisplayMsgType(mc.getContentType());
                                        chatInformation.setThumbnailUrl(mc.getDisplayFileName());
                                        chatInformation.setSharedTitle(mc.getLocalPath());
                                        chatInformation.setServerTime(mc.getSequence());
                                        chatInformation.setRetryCount(mc.getImageHeight());
                                        chatInformation.setUploadState(mc.getImageWidth());
                                        chatInformation.setOppositeUid(mc.getOppositeUid());
                                        chatInformation.setMsgInOut(mc.isInOut());

                                        List<ChatInformation> messageList = new ArrayList<>();
                                        messageList.add(chatInformation);
                                        EappLogic.getInstance().shareFilesToEapp(PreviewImageDetails.this,
                                                messageList, sortEntityList.get(position - 3));
                                    }
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Picks the best local file for the current message. It tries the full-size file named by the
     * local path, then the middle, origin and thumbnail files named by the display file name. The
     * thumbnail path is returned even if that file is also missing, and null only when the message
     * is null.
     */
    @Nullable
    String getCurrentPath() {
        String currentPath;
        MessageChat mc = photoList[currentPosition].messageChat;
        if (mc == null) {
            return null;
        }

        String localPath = mc.getLocalPath();
        // An empty local path means no full-size file can exist, so the middle file is tried
        // first.
        if (localPath != null && localPath.length() > 0) {
            currentPath = Constant.FULL_IMAGE_DIR + localPath;
            if (!new File(currentPath).exists()) {
                currentPath = Constant.MIDDLE_IMAGE_DIR + mc.getDisplayFileName();
            }
        } else {
            currentPath = Constant.MIDDLE_IMAGE_DIR + mc.getDisplayFileName();
        }
        if (!new File(currentPath).exists()) {
            currentPath = Constant.ORIGIN_IMAGE_DIR + mc.getDisplayFileName();
        }
        if (!new File(currentPath).exists()) {
            currentPath = Constant.THUMBNAIL_IMAGE_DIR + mc.getDisplayFileName();
        }
        return currentPath;
    }

    /**
     * Passes the file to ExpressionLogic with a callback whose two outcomes both switch to the UI
     * thread before showing a toast, so the callback may arrive on any thread.
     */
    void addCustomFace(String cFaceOriginsPath, String url, String md5, String ext, ChatInformation info) {
        ExpressionLogic.getInstance().addCustomFace(cFaceOriginsPath, info, url, md5, ext,
                new ExpressionLogic.CustomFaceCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreviewImageDetails.this,
                                        R.string.cface_add_loading_suc, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        LogUtil.e(TAG, "CFACE::add custom from LOCAL fail because errorCode: "
                                + errorCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorMsg = "";
                                // Codes 200 and 201 map to the duplicate and limit messages, and
                                // 707 to the network error. Any other code gets the generic
                                // failure text.
                                if (errorCode == 200) {
                                    errorMsg = getString(R.string.cface_add_duplicate);
                                } else if (errorCode == 201) {
                                    errorMsg = getString(R.string.cface_max_add_limit);
                                } else if (errorCode == 707) {
                                    errorMsg = getString(R.string.alert_network_error);
                                } else {
                                    errorMsg = getString(R.string.cface_add_loading_fail);
                                }
                                Toast.makeText(PreviewImageDetails.this,
                                        errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                });

    }

    /**
     * The hardware menu key opens the same dialog as the button and long press, and is reported as
     * handled. Other keys go to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu();
                isHandle = true;
                break;

            default:
                break;
        }
        return isHandle || super.onKeyUp(keyCode, event);
    }

    /**
     * Reads source, chat type and chat id from the extras, sets the picture-wall entry's
     * visibility, then starts the list load. With no extras, isFromChat stays false and the entry
     * is hidden.
     */
    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (data != null) {
            isFromChat = START_ACTIVITY_FROM_CHAT_HISTORY.equalsIgnoreCase(data
                    .getString("start_activity_from"));
            chatType = data.getInt(KEY_IMAGES_ISGROUP);
            chatId = data.getLong("chat_intent_chatId");
        }
        pictureWallEntry.setVisibility(isFromChat ? View.VISIBLE : View.GONE);
        // Chat type 7 hides the entry even when launched from chat history.
        if (chatType == 7) {
            pictureWallEntry.setVisibility(View.GONE);
        }
        // The load is queued before super.initParam. Its result arrives through loadData and
        // loadFinish on this listener.
        DataLoader.getInstance().loadWithCallback(this, GET_LIST_DATA, this);
        super.initParam(context);
    }

    /**
     * Fills photoList from one of three sources and sets currentPosition and shouldGoImageEdit. It
     * is marked to run off the main thread, so it touches no views.
     */
    @WorkerThread
    private void initDateList() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (data != null) {
            List<MessageChat> messageChats;
            // Read here, before preparePathList, because that method may open the editor for the
            // current image straight away.
            shouldGoImageEdit = data.getBoolean(EDIT_IMAGE_AFTER_DOWNLOAD, false);
            LogUtil.d(TAG, "PreviewDebug::initDateList isFromChat: "
                    + isFromChat);
            if (isFromChat) {
                String currentKey = data.getString(KEY_IMAGES_CURRENT_THUMBNAIL);
                // Type 2 reads group picture messages, type 6 reads topic ones through
                // findPendingPicMessages, and all other types read one-to-one messages. All three
                // use MessageLogic's current chat id, not the intent's chatId.
                switch (chatType) {
                    case 2:
                        messageChats = GroupMessageDBUtil.getInstance()
                                .getPicMessages(MessageLogic.getInstance().getCurrentChatId(), chatType);
                        break;
                    case 6:
                        messageChats = TopicMessageDBUtil.getInstance()
                                .findPendingPicMessages(MessageLogic.getInstance().getCurrentChatId());
                        break;
                    default:
                        messageChats = MessageDBUtil.getInstance()
                                .queryPicMessages(MessageLogic.getInstance().getCurrentChatId(), chatType);
                        break;
                }
                // Searches from the last message back for the passed key. For example, with 5
                // messages and a match at index 3, the loop tests 5 and then 4, sets
                // currentPosition to 3 and stops. With no match, currentPosition stays 0.
                int oldPageNumber = messageChats.size();
                for (; oldPageNumber > 0; oldPageNumber--) {
                    String key = getTouchHolderKeyByMessageChat(messageChats.get(oldPageNumber - 1));
                    if (key.equalsIgnoreCase(currentKey)) {
                        currentPosition = oldPageNumber - 1;
                        break;
                    }
                }
                LogUtil.d(TAG, "PreviewDebug::initDateList messageChats: "
                        + messageChats.size() + " currentPosition: " + currentPosition);
            } else if (START_ACTIVITY_FROM_PICTURE_WALL.equalsIgnoreCase(data.getString(
                    "start_activity_from"))) {
                // The starting index comes straight from the extras. Null entries are skipped,
                // which moves every later entry one index lower than in the passed list.
                currentPosition = data.getInt("key_image_position", 0);
                messageChats = new ArrayList<MessageChat>();
                if (pictureWallEntities != null) {
                    for (PictureWallEntity p : pictureWallEntities) {
                        if (p != null) {
                            MessageChat mc = p.toMessageChat();
                            messageChats.add(mc);
                        } else {
                            LogUtil.d(TAG, "null PictureWallEntity");
                        }
                    }
                    // Cleared after use so the static list does not hold these entities after they
                    // have been copied.
                    pictureWallEntities = null;
                }
            } else {
                // Any other source sends its images as ChatInformation, converted one by one into
                // messages. A missing list gives an empty preview, which loadFinish closes.
                currentPosition = data.getInt("key_image_position", 0);
                ArrayList<ChatInformation> infoList = (ArrayList<ChatInformation>) data
                        .getSerializable(KEY_IMAGES_ARRAY);
                messageChats = new ArrayList<MessageChat>();
                if (infoList != null) {
                    int size = infoList.size();
                    for (int i = 0; i < size; i++) {
                        MessageChat msg = MessageDBUtil.toMessage(infoList.get(i));
                        messageChats.add(msg);
                    }
                }
            }
            // Sizes are parsed before the Photo objects are built, so every message in the list is
            // parsed before paging starts.
            for (MessageChat messageChat : messageChats) {
                messageChat.parseImageSize();
            }
            preparePathList(messageChats);
        }
    }

    /**
     * DataLoader's work step; GET_LIST_DATA runs initDateList and any other id is ignored.
     */
    @Override
    public void loadData(int taskId) {
        switch (taskId) {
            case GET_LIST_DATA:
                initDateList();
                break;
        }
    }

    /**
     * Runs after loadData. An empty or missing list ends the activity with RESULT_CANCELED;
     * otherwise the pager is built.
     */
    @Override
    public void loadFinish(int taskId) {
        switch (taskId) {
            case GET_LIST_DATA:
                if (photoList == null || photoList.length == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    refreshPhotoAdapter();
                }
                break;
        }
    }

    /**
     * Called from DetailsHandler on message 0. It restarts the full-size load for the shown page
     * only if setFullImage had marked it as downloading.
     */
    void refreshCurrentFullImage() {
        if (photoList == null || photoList.length <= currentPosition
                || currentPosition < 0 || photoList[currentPosition] == null) {
            return;
        }

        // 当前为全屏模式，则刷新页面
        Photo photo = photoList[currentPosition];
        if (photo != null && photo.isFullImageDownloading == true) {
            setFullImage();
        }
    }

    /**
     * Installs a fresh adapter. lastPosition and hasInitTouchHolder are reset first so
     * instantiateItem rebuilds the priority-1, 2 and 3 holders for the new pages.
     */
    private void refreshPhotoAdapter() {
        lastPosition = -1;
        hasInitTouchHolder = false;
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageMarginDrawable(android.R.color.black);
        // An 80-pixel black gap separates neighbouring images while swiping.
        viewPager.setPageMargin(80);
        LogUtil.d(TAG, "PreviewDebug::refreshPhotoAdapter: " + currentPosition
                + " photoList: " + (photoList != null ? photoList.length : 0));
        // The counter and the original-image button are updated here because onPageSelected may
        // not fire for the first page.
        updateImageCurrentPosition(currentPosition);
        updateImageCurrentXlargeListener();
    }

    /**
     * 下载并设置全屏图
     */
    void setFullImage() {
        // Starts the full-size load, display type 8 from the local path, into the shown page's
        // view. It does nothing when that page has no holder, photo or view.
        BasePreviewImageDetails.TouchHolder touchHolder = getTouchHolderByPosition(currentPosition);
        if (touchHolder != null) {
            if (touchHolder.photo != null && touchHolder.touchView != null) {
                // Set before the load so that setPrimaryItem and refreshCurrentFullImage request
                // the full image again if the page is revisited or reloaded.
                touchHolder.photo.isFullImageDownloading = true;
                setPicToImageView(touchHolder.photo.messageChat, touchHolder.touchView,
                        touchHolder.photo.messageChat.getLocalPath(),
                        8, null, 0, 0);
            }
        }

    }

    /**
     * 初始化监听器
     */
    @Override
    protected void initListener(Context context) {
        // Wires the page listener, the original-image option, the menu button and the picture-wall
        // entry.
        viewPager.setOnPageSelectedListener(this);
        bottomOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击下载原图
                setFullImage();
            }
        });
        bottomOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        pictureWallEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picture wall for the current chat, passing the current message key
                // when one exists and the chat type from the launch extras.
                if (photoList == null) {
                    return;
                }
                Photo photo = photoList[currentPosition];
                if (photo == null) {
                    return;
                }
                Intent intent = new Intent(PreviewImageDetails.this,
                        PictureWallActivity.class);
                intent.putExtra("chat_id", MessageLogic.getInstance().getCurrentChatId());
                if (photo.messageChat != null) {
                    intent.putExtra("CURRENT_PICTURE_ITEM", photo.messageChat.getMsgKeyOne());
                }
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    intent.putExtra("chat_type", extras.getInt(KEY_IMAGES_ISGROUP));
                } else {
                    LogUtil.e(TAG, "getExtras return null");
                }
                startActivity(intent);
            }
        });
    }

    /**
     * 更新是否显示原图
     */
    private void updateImageCurrentXlargeListener() {
        // Resolves the current Photo, or null when the index is outside photoList, and lets the
        // overload decide what the bottom bar shows.
        Photo photo;
        if (photoList == null || photoList.length <= currentPosition
                || currentPosition < 0) {
            photo = null;
        } else {
            photo = photoList[currentPosition];
        }
        updateImageCurrentXlargeListener(photo);
    }

    /**
     * 更新是否显示原图
     */
    void updateImageCurrentXlargeListener(Photo photo) {
        // The "view original" option appears only for a middle-size image whose message has a
        // local path and is not expired. In every other case the option and the free-data tip are
        // hidden.
        if (photo != null && photo.messageChat != null
                && photo.photoPath != null && photo.photoPath.startsWith(Constant.MIDDLE_IMAGE_DIR)) {
            String localPath = photo.messageChat.getLocalPath();
            // The message's sequence value is used as the file size shown on the button.
            long fileSize = photo.messageChat.getSequence();
            boolean hasExpired;
            // Expired when server time minus the message sequence exceeds picDueInterval. For
            // example, a server time of 1000, a sequence of 400 and an interval of 500 give 600 >
            // 500, so the image counts as expired.
            hasExpired = ServerTimeLogic.getInstance().getServerTime() - Long.valueOf(photo.messageChat.getMsgSequence())
                    > ChatMessageAdapter.picDueInterval;
            if (localPath != null && localPath.length() > 0 && !hasExpired) {
                bottomOption.setText(getResources().
                        getString(R.string.button_view_originalimage,
                        FileUtil.formetFileSize(fileSize)));
                bottomOption.setVisibility(View.VISIBLE);
                // The free-data tip shows only while HolyCardLogic reports free status.
                bottomFreeDataTips.setVisibility(HolyCardLogic.getInstance().isFreeStatus()
                        ? View.VISIBLE : View.GONE);
            } else {
                bottomOption.setVisibility(View.GONE);
                bottomFreeDataTips.setVisibility(View.GONE);
            }
        } else {
            bottomOption.setVisibility(View.GONE);
            bottomFreeDataTips.setVisibility(View.GONE);
        }
    }

    /**
     * 更新当前图片的位置
     */
    @SuppressLint("SetTextI18n")
    private void updateImageCurrentPosition(int currentPosition) {
        // Shows a 1-based counter: position 0 of 5 images reads "1/5". photoList must already be
        // set.
        textView.setText((1 + currentPosition) + "/" + photoList.length);
    }

    /**
     * 准备图片的路径等
     */
    private void preparePathList(List<MessageChat> messageChats) {
        // Builds one Photo per message, choosing the best local file in this order: full-size by
        // local path, middle, origin, thumbnail, then the bare display file name. An existing
        // photoList array is reused, so it must hold at least messageChats.size() slots.
        if (messageChats == null) {
            LogUtil.e(TAG, "PreviewDebug::preparePathList not found image message.");
            return;
        }
        if (photoList == null) {
            photoList = new Photo[messageChats.size()];
        }
        LogUtil.d(TAG, "PreviewDebug::preparePathList photoList length: " + photoList.length);
        String path = null;
        for (int i = 0; i < messageChats.size(); i++) {
            MessageChat messageChat = messageChats.get(i);
            if (messageChat.getLocalPath() != null && messageChat.getLocalPath().length() > 0) {
                path = Constant.FULL_IMAGE_DIR + messageChat.getLocalPath();
                if (!new File(path).exists()) {
                    path = Constant.MIDDLE_IMAGE_DIR + messageChat.getDisplayFileName();
                }
            } else {
                path = Constant.MIDDLE_IMAGE_DIR + messageChat.getDisplayFileName();
            }

            // 是否进行图片编辑
            if (currentPosition == i && new File(path).exists()) {
                startImageEdit(path, false);
            }

            if (!new File(path).exists()) {
                path = Constant.ORIGIN_IMAGE_DIR + messageChat.getDisplayFileName();
            }
            if (!new File(path).exists()) {
                path = Constant.THUMBNAIL_IMAGE_DIR + messageChat.getDisplayFileName();
            }
            // If no folder copy exists, the bare display file name is kept. In setPrimaryItem it
            // matches no folder prefix and falls to the thumbnail-style load.
            if (!new File(path).exists()) {
                path = messageChat.getDisplayFileName();
            }
            if (path == null) {
                LogUtil.w(TAG, "preparePathList path= null =>" + messageChat);
                path = "";
            }
            LogUtil.d(TAG, "PreviewDebug::preparePathList init path: " + path);
            // Each Photo starts with isFullImageDownloading false.
            Photo photo = new Photo(path, 0, false, messageChat);
            photoList[i] = photo;
        }
    }

    /**
     * 通过图片的消息实体生成TouchHolder key
     *
     * @param messageChat MessageChat
     * @return String
     */
    String getTouchHolderKeyByMessageChat(MessageChat messageChat) {
        // Builds the key used for viewTouchContainer and for the thumbnail match in initDateList.
        // Message types 2 and 6 use the group id as target; all others use the opposite uid.
        long targetId;
        switch (messageChat.getMsgType()) {
            case 2:
            case 6:
                targetId = messageChat.getGroupId();
                break;
            default:
                targetId = messageChat.getOppositeUid();
                break;
        }
        // Parts are joined as decimal text with no separator. For example, target 12, base id 3,
        // message id 45, sub id 0 and cut count 1 give "1234501".
        return "" + targetId + messageChat.getBaseMessageId()
                + messageChat.getMessageId() + messageChat.getSubId()
                + messageChat.getCutCount();
    }

    /**
     * 通过 图片下载请求的 生成TouchHolder key
     *
     * @param imageRequest 正在下载图片的请求
     * @return 生成的KEY
     */
    String getTouchHolderKeyByImageRequest(ImageRequest imageRequest) {
        // Builds the key from a finished request so onImageResponse can find its holder. It equals
        // the message key only when the request carries target id, base id, message id, sub id and
        // cut count in these slots, which is the order setPicToImageView passes them to
        // loadLargeImage.
        if (imageRequest == null) {
            return null;
        }
        return "" + imageRequest.targetId + imageRequest.fileSize + imageRequest.msgId
                + imageRequest.sourceType + imageRequest.cutCount;
    }

    /**
     * Runs every download update on the main thread. Updates for pages without a holder or view,
     * or not at priority 2, are dropped, so only the shown page's bar and image change.
     */
    @Override
    public void onImageResponse(final ImageResult result) {
        HiApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String touchHolderKey = getTouchHolderKeyByImageRequest(result.getImageRequest());
                final int resultCode = result.getResultCode();
                TouchHolder touchHolder = getTouchHolderByKey(touchHolderKey);
                LogUtil.d(TAG, "PreviewDebug::onImageResponse: " + touchHolderKey
                        + " statusCode: " + resultCode);
                if (touchHolder == null
                        || touchHolder.touchView == null
                        || touchHolder.priority != 2) {
                    return;
                }
                switch (resultCode) {
                    // Code 2 is progress: the bar is shown and moved.
                    case 2:
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(result.getProgress());
                        }
                        break;
                    // Code -1 hides the progress bar and the menu button. A failed full-size
                    // request clears the downloading flag so the page is not re-requested as full
                    // size.
                    case -1:
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (bottomOptionBtn != null) {
                            bottomOptionBtn.setVisibility(View.GONE);
                        }
                        if (result.getImageRequest().displayImageType == 8) {
                            touchHolder.photo.isFullImageDownloading = false;
                        }
                        break;
                    // Code 1 is success. It restores the menu button, points photoPath at the file
                    // just loaded, gives a pending edit its chance, and refreshes the
                    // original-image option.
                    case 1:
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (bottomOptionBtn != null) {
                            bottomOptionBtn.setVisibility(View.VISIBLE);
                        }

                        if (touchHolder.photo != null) {
                            // Display type 8 came from a full-size load, so photoPath moves to the
                            // full folder. Anything else is treated as the middle-size file.
                            if (result.getImageRequest().displayImageType == 8) {
                                touchHolder.photo.isFullImageDownloading = false;
                                touchHolder.photo.photoPath = Constant.FULL_IMAGE_DIR
                                        + touchHolder.photo.messageChat.getLocalPath();
                            } else {
                                touchHolder.photo.photoPath = Constant.MIDDLE_IMAGE_DIR
                                        + touchHolder.photo.messageChat.getDisplayFileName();
                            }
                            // Opens the editor only if EDIT_IMAGE_AFTER_DOWNLOAD is still pending.
                            startImageEdit(touchHolder.photo.photoPath, false);

                            updateImageCurrentXlargeListener(touchHolder.photo);
                        }
                        // The cache key is built with display type 8 and the request's own file
                        // name and identifying fields.
                        String cacheKey = ImageLoader2.buildCacheKey(result.getImageRequest().fileFullName,
                                8,
                                result.getImageRequest().targetId,
                                result.getImageRequest().fileSize,
                                result.getImageRequest().msgId,
                                result.getImageRequest().sourceType,
                                result.getImageRequest().cutCount);

                        touchHolder.touchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                        // Prefers a live bitmap, then a live GIF drawable. Recycled or missing
                        // results are neither cached nor shown.
                        if (result.getBitmap() != null && !result.getBitmap().isRecycled()) {
                            ImageLoader2.getInstance().cacheBitmap(cacheKey, result.getBitmap());
                            touchHolder.touchView.setImageBitmap(result.getBitmap());
                        } else if (result.getGifDrawable() != null && !result.getGifDrawable().isRecycled()) {
                            GifDrawableCache.getInstance().putGif(cacheKey, result.getGifDrawable());
                            touchHolder.touchView.setImageDrawable(result.getGifDrawable());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * edit 为 true 或下载后需要编辑时，调起图片编辑
     */
    void startImageEdit(String path, boolean edit) {
        // Launches the editor when asked directly or when the launch requested editing. Clearing
        // shouldGoImageEdit afterwards keeps later downloads from opening it again.
        if (shouldGoImageEdit || edit) {
            Object[] params = new Object[1];
            params[0] = 1;
            CommonUtils.startImageEdit(this, path, null, params);
            shouldGoImageEdit = false;
        }
    }

    /**
     * @param messageChat           图片的消息实体
     * @param imageView             显示图片的view
     * @param picResUrl             图片下载URL
     * @param imageType             图片类型
     * @param thumbnailUrl          需要显示的缩略图URL
     * @param thumbDisplayImageType 缩略图的显示类型
     * @param thumbImageType        缩略图类型
     */
    void setPicToImageView(MessageChat messageChat, ImageViewTouch imageView, String picResUrl,
                           int imageType, String thumbnailUrl, int thumbDisplayImageType, int thumbImageType) {
        LogUtil.i(TAG, "PreviewDebug::setPicToImageView: start load img from local or server. url:"
                + picResUrl
                + " imageType:" + imageType
                + " thumbUrl:" + thumbnailUrl
                + " thumbLoadType:" + thumbDisplayImageType
                + "  thumbImageType:" + thumbImageType
                + " touchHolderKey:" + getTouchHolderKeyByMessageChat(messageChat));
        // Same target rule as getTouchHolderKeyByMessageChat, so loads and keys agree on the
        // target id.
        long targetId;
        switch (messageChat.getMsgType()) {
            case 2:
            case 6:
                targetId = messageChat.getGroupId();
                break;
            default:
                targetId = messageChat.getOppositeUid();
                break;
        }
        // This activity is passed as the callback, so every load started here reports back through
        // onImageResponse.
        ImageLoader2.getInstance().loadLargeImage(picResUrl,
                imageView,
                imageType,
                targetId,
                messageChat.getBaseMessageId(),
                messageChat.getMessageId(),
                messageChat.getSubId(),
                messageChat.getCutCount(),
                messageChat.getMsgType(),
                0,
                false,
                drawableDefault,
                thumbnailUrl,
                thumbDisplayImageType,
                thumbImageType,
                PreviewImageDetails.this
        );
    }

    // 长按弹出菜单
    class MenuLongClickListener implements View.OnLongClickListener {

        /**
         * Opens the menu but returns false, so the long press is not marked as consumed.
         */
        @Override
        public boolean onLongClick(View arg0) {
            showMenu();
            return false;
        }

    }

    /**
     * viewPage变化
     */
    @Override
    public void onPageSelected(int position) {
        // Keeps currentPosition in step with the pager before the counter and the original-image
        // option are refreshed.
        currentPosition = position;
        updateImageCurrentPosition(currentPosition);
        updateImageCurrentXlargeListener();
    }

    /**
     * viewPage翻页时的缩放动效
     */
    @Override
    public void onPageScrollStateChanged(ImageViewTouch view, int state) {
        // The state argument is used as the index into photoList. The view zooms back to 1.0 only
        // when that entry is a middle or full image.
        if (photoList != null
                && (photoList[state].photoPath.contains(Constant.MIDDLE_IMAGE_DIR)
                || photoList[state].photoPath.contains(Constant.FULL_IMAGE_DIR))) {
            view.zoomTo(1.0f, 300);
        }
    }

    /**
     * viewPage图片显示适配器
     */
    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Last position treated as primary; -1 makes the first call always run.
         */
        int primaryPosition = -1;

        /**
         * photoList is known to be non-empty here, because the adapter is only installed after
         * loadFinish checks it.
         */
        @Override
        public int getCount() {
            return photoList.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            // instantiateItem returns TouchHolders, so a page view belongs to the holder whose
            // touchView it is.
            return arg0 == ((BasePreviewImageDetails.TouchHolder) arg1).touchView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the holder's view and lets it recycle its resources when the pager drops the
            // page.
            BasePreviewImageDetails.TouchHolder touchHolder = (BasePreviewImageDetails.TouchHolder) object;
            container.removeView(touchHolder.touchView);
            touchHolder.recycle();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // Direction of travel: equal or higher positions count as moving right.
            if (lastPosition != -1) {
                nextRight = lastPosition <= position;
            }

            Photo photo = photoList[position];
            String currentHolderKey = getTouchHolderKeyByMessageChat(photo.messageChat);
            // During set-up the current page gets priority 2, the first other page to arrive while
            // the container is empty gets 1, and any later page gets 3.
            if (!hasInitTouchHolder) {
                // 初始化容器，保存三个holder
                // 1 初始化中间holder
                if (currentPosition == position) {
                    viewTouchContainer.put(currentHolderKey, createTouchHolder(position,
                            currentHolderKey, photo, 2));
                } else if (viewTouchContainer.size() == 0) {
                    viewTouchContainer.put(currentHolderKey, createTouchHolder(position,
                            currentHolderKey, photo, 1));
                } else {
                    viewTouchContainer.put(currentHolderKey, createTouchHolder(position,
                            currentHolderKey, photo, 3));
                }

                //  holder初始化完成
                if ((getTouchHolderByPriority(2) != null
                        && getTouchHolderByPriority(3) != null
                        && currentPosition == 0) ||

                        (getTouchHolderByPriority(2) != null
                        && getTouchHolderByPriority(1) != null
                        && currentPosition == (photoList.length - 1)) ||

                        (getTouchHolderByPriority(2) != null
                        && getTouchHolderByPriority(1) != null
                        && getTouchHolderByPriority(3) != null)) {
                    // Set-up ends when the current page is first and priorities 2 and 3 exist,
                    // when it is last and 2 and 1 exist, or when all three exist.
                    hasInitTouchHolder = true;
                    lastPosition = position;
                }
            } else {
                // After set-up, changePriorityNext reassigns holders for the newly instantiated
                // page in the direction given by nextRight.
                changePriorityNext(nextRight, position, currentHolderKey, photo);
                lastPosition = position;
            }
            // The holder is looked up by position after either branch. A missing view is only
            // logged, and the holder is still returned to the pager.
            BasePreviewImageDetails.TouchHolder touchHolder = getTouchHolderByPosition(position);
            ImageViewTouch imageView = touchHolder.touchView;
            if (imageView == null) {
                LogUtil.e(TAG, "PreviewDebug::ViewPagerAdapter::instantiateItem imageViewTouch is null.");
            } else {
                imageView.setOnLongClickListener(new MenuLongClickListener());
                imageView.setSingleTapListener(PreviewImageDetails.this);
                imageView.setTag(("image#" + position));
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                // Each new page shows the default bitmap until setPrimaryItem requests the real
                // image.
                imageView.setImageBitmap(bitmapDefault, null, 1, 4);
                container.addView(imageView);
            }
            return touchHolder;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Does its work once per change of primary page. It raises that page's holder to
            // priority 2, so onImageResponse accepts its results, then loads its image.
            if (getCount() > 0 && primaryPosition != position) {
                primaryPosition = position;
                if (photoList != null) {
                    String key = getTouchHolderKeyByMessageChat(photoList[position].messageChat);
                    BasePreviewImageDetails.TouchHolder touchHolder = viewTouchContainer.get(key);
                    if (touchHolder != null) {
                        touchHolder.priority = 2;
                    }

                    ((BasePreviewImageDetails.TouchHolder) object).touchView.setScaleEnabled(true);
                    ((BasePreviewImageDetails.TouchHolder) object).touchView.setDoubleTapEnabled(true);
                    ((BasePreviewImageDetails.TouchHolder) object).touchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                    // An expired image shows the invalid bitmap with zoom and double-tap turned
                    // off, and no load is started.
                    Photo photo = photoList[position];
                    // 图片过期特殊处理
                    if (ServerTimeLogic.getInstance().getServerTime() - Long.valueOf(photo.messageChat.getMsgSequence())
                            > ChatMessageAdapter.picDueInterval) {
                        ((BasePreviewImageDetails.TouchHolder) object).touchView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                        ((BasePreviewImageDetails.TouchHolder) object).touchView.setImageBitmap(bitmapInvalid);
                        ((BasePreviewImageDetails.TouchHolder) object).touchView.setScaleEnabled(false);
                        ((BasePreviewImageDetails.TouchHolder) object).touchView.setDoubleTapEnabled(false);
                    } else {
                        LogUtil.d(TAG, "setPrimaryItem: pos=" + position + ", path" + photo.photoPath);
                        // The load is chosen from the photoPath folder. A full file loads as type
                        // 8 from the local path with no thumbnail.
                        if (photo.photoPath.startsWith(Constant.FULL_IMAGE_DIR)) {
                            setPicToImageView(photo.messageChat,
                                    ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                    photo.messageChat.getLocalPath(), 8, null, 0, 0);

                        } else if (photo.photoPath.startsWith(Constant.MIDDLE_IMAGE_DIR)) {
                            // A middle file loads full size while a full download is marked, with
                            // the middle file as thumbnail. Otherwise it loads as type 3 by
                            // display name.
                            if (photo.isFullImageDownloading) {
                                setPicToImageView(photo.messageChat,
                                        ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                        photo.messageChat.getLocalPath(),
                                        8,
                                        photo.messageChat.getDisplayFileName(),
                                        8, 3);
                            } else {
                                setPicToImageView(photo.messageChat,
                                        ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                        photo.messageChat.getDisplayFileName(),
                                        3, null, 0, 0);
                            }

                        } else if (photo.photoPath.startsWith(Constant.ORIGIN_IMAGE_DIR)) {
                            // An origin file uses the display name as thumbnail either way. The
                            // main request is full size only while a full download is marked.
                            if (photo.isFullImageDownloading) {
                                setPicToImageView(photo.messageChat, ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                        photo.messageChat.getLocalPath(), 8,
                                        photo.messageChat.getDisplayFileName(), 4, 5);
                            } else {
                                setPicToImageView(photo.messageChat,
                                        ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                        photo.messageChat.getDisplayFileName(), 3,
                                        photo.messageChat.getDisplayFileName(), 4, 5);
                            }

                        } else if (photo.isFullImageDownloading) {
                            // Thumbnail or bare-name paths load full size only while marked.
                            // Otherwise they load type 3 by display name, each time with the
                            // display name as thumbnail.
                            setPicToImageView(photo.messageChat,
                                    ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                    photo.messageChat.getLocalPath(), 8,
                                    photo.messageChat.getDisplayFileName(),
                                    3, 1);
                        } else {
                            setPicToImageView(photo.messageChat,
                                    ((BasePreviewImageDetails.TouchHolder) object).touchView,
                                    photo.messageChat.getDisplayFileName(),
                                    3,
                                    photo.messageChat.getDisplayFileName(),
                                    3, 1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handler that holds the activity through a WeakReference, so queued messages do not keep a
     * finished activity in memory.
     */
    private static class DetailsHandler extends Handler {
        private final WeakReference<PreviewImageDetails> detailsRef;

        DetailsHandler(PreviewImageDetails details) {
            detailsRef = new WeakReference<>(details);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            PreviewImageDetails details = detailsRef.get();
            if (details == null) {
                return;
            }
            switch (msg.what) {
                // Message 0, logged as login success, resumes a full-size download that was marked
                // on the shown page.
                case 0:
                    LogUtil.I("ImageEventHandler", "PreviewImage: LOGIN_SUCCESS");
                    details.refreshCurrentFullImage();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Clears the static picture-wall list so the next preview starts from an empty list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 新打开大图的时候保证list 为空 保持初始状态
        pictureWallEntities = null;
    }

    /**
     * Must be called before starting this activity with the picture-wall source. initDateList
     * reads and clears the list on its first load.
     */
    public static void setPictureWallEntity(List<PictureWallEntity> pictureWallEntity) {
        PreviewImageDetails.pictureWallEntities = pictureWallEntity;
    }

}

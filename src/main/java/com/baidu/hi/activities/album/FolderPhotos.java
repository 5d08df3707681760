/*
 * Grid screen that lets the user pick photos from one media bucket, or videos when no bucket id is
 * given, and hands the selection on according to selectImageType. Values 0, 2, 3 and 4 select
 * several images, and 1 picks a single image and broadcasts it. initParam loads the list into a
 * PhotoAdapter. The preview activities exchange photo arrays through PhotoCache under an integer
 * id. UIEvent message codes arrive at FolderPhotosHandler, which updates the send, preview and
 * full-size controls or finishes the screen; isFullImage is the flag these paths share.
 */
package com.baidu.hi.activities.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PhotoAdapter;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.PhotoQuery;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderPhotos extends BaseActivity {

    private static final String FROM_CLASS_NAME = "from_class_name";
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a preview of
     * all photos from a preview of only the selected ones.
     */
    private static final int START_PREVIEW_IMAGE_ALL = 1;
    private static final int START_PREVIEW_IMAGE_SELECTED = 2;
    /**
     * Forwarded to both preview screens; onSend checks it for the substring "HiWebInputView" to
     * route images to a JavaScript callback.
     */
    String fromClassName = ""; // 从哪儿进入本Activity(目前在处理从H5编辑消息界面跳入本Activity的逻辑)

    /**
     * Returned by initHandler on every call, so the unregisterHandler(activity.initHandler())
     * calls in the handler pass this same instance.
     */
    private final FolderPhotosHandler handler = new FolderPhotosHandler(this);
    private GridView photoFolderGridView;
    TextView freeDataTips;
    Button sendBtn;
    Button previewBtn;
    private CheckBox xLargeBtn;
    private LinearLayout menuBar;
    private NaviBar navibar;
    private View divider;

    PhotoAdapter photoAdapter;
    List<Photo> photos;

    /**
     * Static so that the static FolderPhotosHandler can read it without the activity reference.
     * Per the branches below: 0 sends photos or feeds the web input, 1 picks one image for a
     * broadcast, 2 adds custom faces, 3 posts a JS upload event, 4 hands photos to notes.
     */
    static int selectImageType = 0;
    int curCustomFaceCount = 0;
    /**
     * Defaults to 9 from the intent and is forced to 1 in video mode; passed to the adapter and
     * the preview screens.
     */
    int maxCount = 9;
    boolean isVideo = false;
    /**
     * Whether photos go out at full size; toggled by the checkbox, reset by
     * enableImageOption(false) and overwritten by preview results.
     */
    boolean isFullImage = false;

    boolean showBottomMenu = true;
    List<String> acceptArray = null;

    @Override
    protected int getLayoutId() {
        return R.layout.folder_photos;
    }

    @Override
    protected void initView(Context context) {
        photoFolderGridView = (GridView) findViewById(R.id.photo_folder_gridview);
        sendBtn = (Button) findViewById(R.id.bottom_forward_btn);
        previewBtn = (Button) findViewById(R.id.bottom_back_btn);
        xLargeBtn = (CheckBox) findViewById(R.id.bottom_option_checkbox);

        freeDataTips = (TextView) findViewById(R.id.free_data_tips_in_folder_photos);
        freeDataTips.setVisibility(HolyCardLogic.getInstance().isFreeStatus() ? View.VISIBLE : View.GONE);

        xLargeBtn.setEnabled(false);
        sendBtn.setEnabled(false);
        previewBtn.setEnabled(false);

        menuBar = (LinearLayout) findViewById(R.id.bottom_menu_bar);
        navibar = (NaviBar) findViewById(R.id.navibar_layout);
        divider = findViewById(R.id.divider);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();

        fromClassName = getIntent().getStringExtra(FROM_CLASS_NAME);

        acceptArray = intent.getStringArrayListExtra("accept");
        curCustomFaceCount = intent.getIntExtra("select_custom_face_count", 0);
        maxCount = intent.getIntExtra("select_max_count", 9);
        selectImageType = intent.getIntExtra("select_image_type", 0);
        // A bucket id of 0 switches the screen into video mode below.
        long bucketId = getIntent().getLongExtra("bucket_id", 0);
        showBottomMenu = getIntent().getBooleanExtra("KEY_SHOW_ORIGINAL_MENU", true);

        // Size level 0 or 1 gives a 3-column grid, any higher level gives 4.
        if (ImageLoader2.getInstance().getSizeLevel() <= 1) {
            photoFolderGridView.setNumColumns(3);
        } else {
            photoFolderGridView.setNumColumns(4);
        }

        photos = new ArrayList<>();
        if (bucketId != 0) {
            // For example bucketId 42 fills the grid with that bucket's photos; the bottom menu
            // stays and maxCount keeps the intent value.
            photos.addAll(PhotoQuery.getInstance().getPhotosInBucket(this, bucketId));
        } else {
            // 视频相册选择一张视频上限为1
            maxCount = 1;
            isVideo = true;
            menuBar.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            photos.addAll(PhotoQuery.getInstance().getVideoList(context));
            navibar.setTitle(context.getResources().getString(R.string.folder_photo_title));
        }

        // The last argument is true exactly in video mode, when bucketId is 0.
        photoAdapter = new PhotoAdapter(this, photos, maxCount, curCustomFaceCount, bucketId == 0 ? true : false);

        photoFolderGridView.setAdapter(photoAdapter);

        if (!showBottomMenu) {
            xLargeBtn.setVisibility(View.GONE);
        }
        // Types 2 and 3 relabel the send button as "add"; type 2 also hides the full-size
        // checkbox.
        if (selectImageType == 2) {

            xLargeBtn.setVisibility(View.GONE);
            sendBtn.setText(R.string.cface_folder_photos_add);
        } else if (selectImageType == 3) {

            sendBtn.setText(R.string.cface_folder_photos_add);
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        xLargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFullImage = !isFullImage;
                if (isFullImage) {
                    // Turning full size on pre-uploads each photo the adapter returns for flag "0"
                    // at full size; turning it off uploads nothing.
                    Photo[] choosePhotos = photoAdapter.getSortedPhotos("0");
                    for (Photo photo : choosePhotos) {
                        ImageTransferManager.getInstance().preUploadImage(photo, true);
                    }
                }
                updateImageOptionStatus(null);
                updateImageSize();
            }
        });

        navibar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message 12343 is handled by FolderPhotosHandler by finishing this screen; type 3
                // also posts result event 2 to PicUploadLogic.
                UIEvent.getInstance().send(12343);
                if (selectImageType == 3) {
                    PicUploadLogic.getInstance().postResultEvent(2);
                }
            }
        });

        photoFolderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adaperView, View view, int position, long rowid) {
                Photo photo = photos.get(position);
                // Video mode opens the video send screen for the tapped item, passing its path,
                // id, fromClassName and the accept list.
                if (isVideo) {
                    // 如果是视频，则进入视频发送详情界面
                    Intent intent = new Intent(FolderPhotos.this, PreviewVideoDetailsForSend.class);
                    intent.putExtra("video_path", photo.photoPath);
                    intent.putExtra("video_id", photo.photoId);
                    intent.putExtra("from_class_name", fromClassName);
                    intent.putStringArrayListExtra("accept", (ArrayList) acceptArray);
                    startActivity(intent);
                } else if (selectImageType == 0 || selectImageType == 2 ||
                        selectImageType == 3 || selectImageType == 4) {
                    // 如果是图片，则进入预览发送界面
                    Intent intent = new Intent(FolderPhotos.this, PreviewImageDetailsForSend.class);
                    // The full photo array is stored in PhotoCache under the intent's hash code,
                    // and only that id travels as an extra; the preview returns an id that
                    // onActivityResult uses to read the array back.
                    PhotoCache.putPhotos(intent.hashCode(), photoAdapter.getSortedPhotos("flag_image_all"));
                    intent.putExtra("key_images_array_id", intent.hashCode());
                    intent.putExtra("key_images_isfullimage", isFullImage);
                    // The tapped grid position tells the preview which photo to show first.
                    intent.putExtra("key_image_position", position);
                    intent.putExtra("KEY_SHOW_ORIGINAL_MENU", showBottomMenu);
                    intent.putExtra("select_image_type", selectImageType);
                    intent.putExtra("select_custom_face_count", curCustomFaceCount);
                    intent.putExtra(FROM_CLASS_NAME, fromClassName);
                    intent.putExtra("select_max_count", maxCount);
                        startActivityForResult(intent, START_PREVIEW_IMAGE_ALL);
                } else if (selectImageType == 1) {
                    Intent intent = new Intent();
                    if (selectImageType == 1) {
                        if (photo == null) {
                            intent.setAction("com.baidu.hi.qr.event.QR_ALBUM_PICKER_FAIL"); // 以防不测的处理
                            UIEvent.getInstance().send(12347);
                        } else {
                            intent.setAction("com.baidu.hi.qr.event.QR_ALBUM_PICKER_SUCCESS");
                            intent.putExtra("photoPath", photo.photoPath);
                            UIEvent.getInstance().sendWithString(12346, photo.photoPath);
                            BeepOrigin.getInstance().setFromQRImage(true);
                        }
                    }
                    sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setSwipeBackEnable(false);

        // Relies on photoAdapter having been built in initParam before this point.
        photoAdapter.notifyDataSetChanged();

        // Only types 0, 2, 3 and 4 keep the bottom menu; type 1 and any other value hide it.
        if (selectImageType == 0 || selectImageType == 2 ||
                selectImageType == 3 || selectImageType == 4) {
            // 多选进入此Activity
        } else {
            // 单选进入此Activity
            menuBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void checkFling(int orient) {
        // nothing to do
    }

    /**
     * The chosen action runs only while the send button is enabled, but message 12344 is sent
     * either way. It carries no obj, so the handler takes the plain finish() branch.
     */
    public void onSend(View view) {
        if (sendBtn.isEnabled()) {
            // Photos come in selection order, so the recipient sees them in the order the user
            // ticked them.
            Photo[] selectedPhotos = photoAdapter.getSortedPhotos("flag_image_selected_order");
            if (selectImageType == 0) {
                if (isFullImage) {
                    for (Photo photo : selectedPhotos) {
                        photo.isFullImage = true;
                    }
                }
                // The JS argument list starts with an empty string before the paths; two photos
                // give ["", path1, path2].
                if (fromClassName != null && fromClassName.contains("HiWebInputView")) {
                    // 第一个参数为空字符串
                    List args = new ArrayList<>();
                    args.add("");

                    for (Photo photo : selectedPhotos) {
                        LogUtil.d("HiWebInputView", "进入照片回调: " + photo.photoPath);
                        args.add(photo.photoPath);
                    }

                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", args);
                } else {
                    MessageLogic.getInstance().sendPhotos(selectedPhotos);
                }
            } else if (selectImageType == 4) {
                NotesLogic.getInstance().handlePickedPhotos(selectedPhotos);
            } else if (selectImageType == 2) {
                ExpressionLogic.getInstance().uploadPhotosAsCustomFaces(this, selectedPhotos);
            } else if (selectImageType == 3) {
                // Type 3 copies the full-size flag onto each photo, as type 0 does, before posting
                // the upload event.
                if (isFullImage) {
                    for (Photo photo : selectedPhotos) {
                        photo.isFullImage = true;
                    }
                }
                HiApplication.getInstance().postBusEvent(new PicJsUploadEvent(selectedPhotos));
            }
        }

        UIEvent.getInstance().send(12344);
    }

    /**
     * Unlike an item tap, this previews only the selected photos, in selection order, with no
     * start position; the result comes back under START_PREVIEW_IMAGE_SELECTED.
     */
    public void onPreview(View view) {
        Intent intent = new Intent(getBaseContext(), PreviewImageDetailsForSend.class);
        PhotoCache.putPhotos(intent.hashCode(), photoAdapter.getSortedPhotos("flag_image_selected_order"));
        intent.putExtra("key_images_array_id", intent.hashCode());
        intent.putExtra("key_images_isfullimage", isFullImage);
        intent.putExtra("select_image_type", selectImageType);
        intent.putExtra("select_custom_face_count", curCustomFaceCount);
        intent.putExtra("KEY_SHOW_ORIGINAL_MENU", showBottomMenu);
        intent.putExtra("select_max_count", maxCount);
        intent.putExtra(FROM_CLASS_NAME, fromClassName);
        startActivityForResult(intent, START_PREVIEW_IMAGE_SELECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Video mode takes no preview results here, since item taps in that mode use
        // startActivity.
        if (!isVideo) {
            if (requestCode == START_PREVIEW_IMAGE_ALL && resultCode == Activity.RESULT_OK) { // 设置已选择图片修改
                Photo[] photos = PhotoCache.takePhotos(data.getIntExtra("key_images_array_id", 0));
                isFullImage = data.getBooleanExtra("key_images_isfullimage", false);
                // A null or empty array leaves the adapter's selection unchanged, though
                // isFullImage has already been taken from the result.
                if (photos != null && photos.length > 0) {
                    // The all-photos preview result goes through restorePhotos, while the
                    // selected-only result below goes through updatePhotos.
                    photoAdapter.restorePhotos(photos);
                }
            }
            if (requestCode == START_PREVIEW_IMAGE_SELECTED && resultCode == Activity.RESULT_OK) { // 预览图片返回结果更新
                Photo[] photos = PhotoCache.takePhotos(data.getIntExtra("key_images_array_id", 0));
                isFullImage = data.getBooleanExtra("key_images_isfullimage", false);
                if (photos != null && photos.length > 0) {
                    photoAdapter.updatePhotos(photos);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a closed screen in
     * memory; handleMessage does nothing once it has been collected.
     */
    private static class FolderPhotosHandler extends Handler {
        private final WeakReference<FolderPhotos> activityRef;

        FolderPhotosHandler(FolderPhotos activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            FolderPhotos activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (message.what) {
                case 12343:
                    activity.finish();
                    break;
                case 12344:
                    boolean sendVideo = false;
                    if (message.obj != null) {
                        // A Boolean obj of true chooses cleanFinish() over finish(); without an
                        // obj the plain finish() runs.
                        sendVideo = ((Boolean) message.obj).booleanValue();
                    }
                    final boolean video = sendVideo;
                    UIEvent.getInstance().unregisterHandler(activity.initHandler());
                    if (video) {
                        activity.cleanFinish();
                    } else {
                        activity.finish();
                    }
                    break;
                case 12340:
                    // arg1 is used as the selection count. 0 disables send, preview and the
                    // full-size option; any other value, for example 3, enables them and puts 3
                    // into the button label.
                    switch (message.arg1) {
                        case 0:
                            activity.sendBtn.setEnabled(false);
                            if (selectImageType == 2 || selectImageType == 3) {
                                activity.sendBtn.setText(R.string.cface_folder_photos_add);
                            } else {
                                activity.sendBtn.setText(R.string.button_send);
                            }
                            activity.previewBtn.setEnabled(false);
                            // Disabling also clears isFullImage, so the updateImageSize call that
                            // follows unchecks the box.
                            activity.enableImageOption(false);
                            activity.updateImageSize();
                            break;
                        default:
                            activity.sendBtn.setEnabled(true);
                            if (selectImageType == 2 ||
                                    selectImageType == 3 ||
                                    selectImageType == 4) {
                                activity.sendBtn.setText(activity.getString(R.string.cface_folder_photos_add_nums,
                                        message.arg1));
                            } else {
                                activity.sendBtn.setText(activity.getString(R.string.folder_photos_send,
                                        message.arg1));
                            }

                            activity.previewBtn.setEnabled(true);
                            activity.enableImageOption(true);
                            activity.updateImageSize();
                            break;
                    }
                    break;
                case 12398:
                    // The string in obj becomes the size shown on the full-size checkbox.
                    activity.updateImageOptionStatus((String) message.obj);
                    break;
                case 12346:
                case 12347:
                    UIEvent.getInstance().unregisterHandler(activity.initHandler());
                    activity.cleanFinish();
                    break;
                case 131128:
                    // obj is unboxed as a Boolean to show or hide the free-data tip.
                    activity.freeDataTips.setVisibility((Boolean) message.obj ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The size text appears only when full size is on and a non-empty size is given; every other
     * case shows the plain label.
     */
    void updateImageOptionStatus(String imageSize) {
        if (isFullImage) {
            xLargeBtn.setChecked(true);
            if (imageSize != null && imageSize.length() > 0) {
                xLargeBtn.setText(getString(R.string.button_xlarge_size, imageSize));
            } else {
                xLargeBtn.setText(R.string.button_xlarge);
            }
        } else {
            xLargeBtn.setChecked(false);
            xLargeBtn.setText(R.string.button_xlarge);
        }
    }

    /**
     * With full size on and at least one selected photo, only a size computation is started and
     * the label is left as it is. Otherwise the label is reset at once.
     */
    void updateImageSize() {
        if (isFullImage) {
            Photo[] selectPhotos = photoAdapter.getSortedPhotos("flag_image_selected");
            if (selectPhotos.length > 0) {
                MessageLogic.getInstance().computeImagesSize(selectPhotos);
                return;
            }
        }
        updateImageOptionStatus(null);
    }

    void enableImageOption(boolean enabled) {
        if (enabled) {
            xLargeBtn.setEnabled(true);
        } else {

            isFullImage = false;
            xLargeBtn.setEnabled(false);
        }
    }

    /**
     * Only type 0 pre-uploads on selection, using the current full-size flag.
     */
    public void photoItemSelected(Photo photo) {
        if (selectImageType == 0) {
            ImageTransferManager.getInstance().preUploadImage(photo, isFullImage);
        }
    }
}

/*
 * Lists the device's photo albums so the user can pick one, then opens FolderPhotos for the chosen
 * album. The launching intent's selection settings (face count, max count, selection type, caller
 * class, menu flag, accepted types) are read once in initParam. They are passed on unchanged with
 * the tapped album's id. The album list is loaded in onCreate with a query type chosen from the
 * selection type. A weakly held handler finishes the screen on certain messages. Leaving via back
 * or the forward button first calls cancelHandle.
 */
package com.baidu.hi.activities.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PhotoFolderAdapter;
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.PhotoQuery;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoFolders extends BaseActivity {
    public static final int SELECT_IMAGE_FOR_JS_UPLOAD_CODE = 3;

    public static final int SELECT_IMAGE_FOR_CHAT = 0;
    public static final int SELECT_IMAGE_FOR_QR_CODE = 1;
    public static final int SELECT_IMAGE_FOR_CUSTOM_FACE_CODE = 2;
    public static final int SELECT_IMAGE_FOR_NOTE = 4;
    public static final String SELECT_CUSTOM_FACE_COUNT = "select_custom_face_count";
    public static final String KEY_SHOW_ORIGINAL_MENU = "KEY_SHOW_ORIGINAL_MENU";

    public static final String SELECT_MAX_COUNT = "select_max_count";

    public static final String SELECT_IMAGE_TYPE = "select_image_type";

    int curCustomFaceCount = 0;
    /**
     * Defaults to 9 both here and when the intent lacks the extra.
     */
    int maxCount = 9;
    int selectImageType;

    private NaviBar naviBar;
    private ListView folderList;
    private PhotoFolderAdapter folderAdapter;
    /**
     * Backing list shared with folderAdapter, so filling it and notifying the adapter updates the
     * ListView.
     */
    private List<CallInfo> folders;

    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    String fromClassName = "";

    boolean showBottomMenu = true;

    /**
     * 接受图片的类型
     */
    List<String> acceptArray = null;

    @Override
    protected int getLayoutId() {
        return R.layout.photo_folders;
    }

    @Override
    protected void checkFling(int velocityX) {

    }

    @Override
    protected void initView(Context self) {
        folderList = (ListView) findViewById(R.id.folder_list);
        folders = new ArrayList<CallInfo>();
        folderAdapter = new PhotoFolderAdapter(this, folders);
        folderList.setAdapter(folderAdapter);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context self) {
        Intent intent = getIntent();
        curCustomFaceCount = intent.getIntExtra(SELECT_CUSTOM_FACE_COUNT, 0);
        // The default repeats the field's initial 9, so a missing extra keeps the limit at 9.
        maxCount = intent.getIntExtra(SELECT_MAX_COUNT, 9);
        selectImageType = intent.getIntExtra(SELECT_IMAGE_TYPE, SELECT_IMAGE_FOR_CHAT);
        fromClassName = getIntent().getStringExtra("from_class_name");
        showBottomMenu = getIntent().getBooleanExtra(KEY_SHOW_ORIGINAL_MENU, true);
        // Stays null when the caller passed no list, and that null is forwarded as is on item
        // click.
        acceptArray = intent.getStringArrayListExtra("accept");
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context self) {
        // Forwards every selection setting unchanged, so FolderPhotos applies the same limits this
        // screen received.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoFolders.this, FolderPhotos.class);
                intent.putExtra(SELECT_CUSTOM_FACE_COUNT, curCustomFaceCount);
                intent.putExtra(SELECT_MAX_COUNT, maxCount);
                intent.putExtra(SELECT_IMAGE_TYPE, selectImageType);
                // The adapter's item id for the tapped row is sent as the album id, so the adapter
                // must report album ids from getItemId.
                intent.putExtra("bucket_id", id);
                intent.putExtra("from_class_name", fromClassName);
                intent.putExtra(KEY_SHOW_ORIGINAL_MENU, showBottomMenu);
                // getStringArrayListExtra yields an ArrayList, so this cast holds, including when
                // the value is null.
                intent.putStringArrayListExtra("accept", (ArrayList<String>) acceptArray);
                startActivity(intent);
            }
        });
        // Unlike back, this ends the screen with finish() directly, but it still calls
        // cancelHandle first so the JS upload caller gets its result.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHandle();
                finish();
            }
        });
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);

        // Chat selection queries with 1000, every other selection type with 1001
        int type = 1000;
        // Any selection type without a case keeps the initial 1000, the same as chat.
        switch (selectImageType) {
            case SELECT_IMAGE_FOR_CHAT:
                type = 1000;
                break;
            case SELECT_IMAGE_FOR_NOTE:
                type = 1001;
                break;
            case SELECT_IMAGE_FOR_QR_CODE:
                type = 1001;
                break;
            case SELECT_IMAGE_FOR_CUSTOM_FACE_CODE:
                type = 1001;
                break;
            case SELECT_IMAGE_FOR_JS_UPLOAD_CODE:
                type = 1001;
                break;
            default:
                break;
        }

        // folders and selectImageType must already be set once super.onCreate returns, or this
        // line reads an unset list or the default type.
        folders.addAll(PhotoQuery.getInstance().getAlbumList(this, type));
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * A static class holding only a WeakReference, so pending messages don't keep a destroyed
     * activity alive. Messages arriving after the activity is collected are ignored.
     */
    private static class WeakActivityHandler extends Handler {

        private final WeakReference<PhotoFolders> activityRef;

        WeakActivityHandler(PhotoFolders baseActivity) {
            this.activityRef = new WeakReference<PhotoFolders>(baseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PhotoFolders activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Only finishes; the other handled codes also unregister this handler from
                    // UIEvent first.
                    case 12343:
                        activity.cleanFinish();
                        break;
                    case 12344:
                        UIEvent.getInstance().unregisterHandler(activity.initHandler());
                        activity.cleanFinish();
                        break;
                    case 12346:
                    case 12347:
                        UIEvent.getInstance().unregisterHandler(activity.initHandler());
                        activity.cleanFinish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set in onPause and cleared in onResume, so it is true only between those two calls.
     */
    private boolean mPause;

    @Override
    public void onPause() {
        super.onPause();
        mPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPause) {
            mPause = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 处于Paused状态中
     */
    public boolean isPaused() {
        return mPause;
    }

    @Override
    public void onBackPressed() {
        cancelHandle();
        super.onBackPressed();
    }

    void cancelHandle() {
        // Only the JS upload selection posts a result event, with value 2, before the screen
        // closes. The other types leave without notifying anyone.
        if (selectImageType == SELECT_IMAGE_FOR_JS_UPLOAD_CODE) {
            PicUploadLogic.getInstance().postResultEvent(2);
        }
    }
}

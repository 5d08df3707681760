/*
 * Runs the screen where a user picks local files or album media to send into a chat, to a web app
 * page, or to an input bar. The FileSelectionCache singleton holds the shared state: the stack of
 * virtual paths being browsed, the selected paths, selected photos and their total size. Clicks
 * and back presses push or pop that stack, then switchFragment shows the one child fragment
 * matching the bottom and top entries, and initViews adjusts the title and tabs. Child fragments
 * call back through FileChooserHost to add or remove files, and the send button hands the
 * selection to the web page or the chat, then clears the cache.
 */
package com.baidu.hi.file.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.local.FileSelectionCache;
import com.baidu.hi.file.fragment.AlbumFolderFragment;
import com.baidu.hi.file.fragment.FileChooseListFragment;
import com.baidu.hi.file.fragment.FileListFragment;
import com.baidu.hi.file.fragment.FileTabsFragment;
import com.baidu.hi.file.fragment.PhotoGridFragment;
import com.baidu.hi.file.fragment.Refreshable;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the FileChooserHost for its child fragments, which register themselves with
 * setFragmentHandle and call enterFragment, addFileElement and removeFileElement.
 */
public class FileSendChooser extends BaseActivity implements View.OnClickListener, FileChooserHost {

    private static final int NAVI_INDEX_LEFT = 0;
    private static final int NAVI_INDEX_RIGHT = 1;
    private static final String BUNDLE_KEY_CURRENT_SELECT_NAVI_INDEX = "cur_selected_navi_index";
    /**
     * Binary sizes: NUM_1M is 1,048,576 bytes, NUM_1G is 1,073,741,824 and NUM_4G is
     * 4,294,967,296, all kept as long so the products cannot overflow int.
     */
    private static final long NUM_1M = 1024 * 1024;
    private static final long NUM_1G = NUM_1M * 1024;
    private static final long NUM_4G = NUM_1G * 4;
    /**
     * getRootPath and getCurPath fall back to this value when the path stack is empty, which
     * routes switchFragment to the FileListFragment showing all storage.
     */
    public static final String PATH_VIRTUAL_ROOT = "*";
    public static final String PATH_VIRTUAL_DOWNLOAD = Constant.DOWNLOAD_PATH;
    public static final String PATH_VIRTUAL_ALBUM = "virtual_album";
    /**
     * Memory root is the parent of the system root directory, and the SD root is the external
     * storage path; initViews and switchFragment compare the bottom stack entry with these
     * strings.
     */
    public static final String PATH_VIRTUAL_MEMORY = Environment.getRootDirectory().getParent();
    public static final String PATH_VIRTUAL_SD = Environment.getExternalStorageDirectory().getPath();
    /**
     * Both tags are intent extra keys and also saved-state keys, so the chat id and type survive
     * recreation.
     */
    public static final String CHATIMID_TAG = "com.baidu.hi.file.view.FileFolder.chatImid";
    public static final String CHATTPYE_TAG = "com.baidu.hi.file.view.FileFolder.chatType";

    private TextView titleTxt;
    private TextView selectedSizeTxt;
    TextView freeDataTips;
    private RadioGroup radioGrp;
    private RadioButton leftRbt;
    private RadioButton rightRbt;
    private Button forwardBtn;
    private Button backBtn;
    private Button sendBtn;
    private Button previewBtn;
    private int curSelectedNaviIndex = NAVI_INDEX_LEFT;
    private FragmentManager fragmentManager;
    /**
     * Created with the activity and returned from initHandler; ChooserHandler reaches this field
     * on the activity to unregister it from UIEvent.
     */
    final ChooserHandler handler = new ChooserHandler(this);
    private FileTabsFragment tabsListFragment;
    private PhotoGridFragment picListFragment;
    private AlbumFolderFragment albumListFragment;
    private FileChooseListFragment folderListFragment;
    private FileListFragment mainFragment;
    /**
     * Set by whichever child fragment calls setFragmentHandle; while null, updatePreview and the
     * refresh message do nothing.
     */
    Refreshable fragmentHandle;
    long chatImid;
    int chatType;
    /**
     * When isWebApp or isInputBar is set, the selection goes back to a page through
     * CallJsFunctionEvent rather than into a chat, and the accept list and multiple limit apply.
     */
    boolean isWebApp = false;
    /**
     * Lower-case extensions allowed in web app or input bar mode; null, as when the extra is
     * absent, turns the extension filter off.
     */
    private List<String> acceptArray;
    private int multiple = 1;    // H5上传文件数量，默认为1
    boolean isInputBar = false;
    /**
     * Checked against fileElement.length() after scaling by NUM_1M, e.g. 300 gives 314,572,800
     * bytes.
     */
    private int inputBarFileMaxSize = 300;   //MB

    private long getMaxFileSize() {
        // 会话类型 2、6 使用群文件上限，1 使用单聊上限
        if (chatType == 6 || chatType == 2) {
            // The stored group limit is read with a one-element array holding 1 GiB.
            long[] sizeArray = new long[]{NUM_1G};
            return PreferenceUtil.getNotificationLong("KEY_FILE_MAX_SIZE_GROUP", sizeArray);
        } else if (chatType == 1) {
            // Single chats use their own stored limit key, passed an array holding 4 GiB.
            long[] sizeArray = new long[]{NUM_4G};
            return PreferenceUtil.getNotificationLong("KEY_FILE_MAX_SIZE_DOUBLE", sizeArray);
        } else {
            // Any other chat type, including the 0 that initParam reads when the extra is missing,
            // gets a fixed 300 MiB limit (314,572,800 bytes).
            return 300 * NUM_1M;   //MB
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the intent extras are read again, then the chat ids and tab index are read back. The path stack lives in the
        // FileSelectionCache singleton, so pushing the download root again would stack a second
        // entry.
        initParam();
        if (savedInstanceState != null) {
            chatImid = savedInstanceState.getLong(CHATIMID_TAG);
            chatType = savedInstanceState.getInt(CHATTPYE_TAG);
            curSelectedNaviIndex = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_SELECT_NAVI_INDEX);
        } else {
            FileSelectionCache.getInstance().pushPath(PATH_VIRTUAL_DOWNLOAD);
        }
        // fragmentManager must be assigned before switchFragment, which does nothing while it is
        // null.
        fragmentManager = getSupportFragmentManager();
        initViews();
        // updatePreview has no effect here unless a fragment has already registered as
        // fragmentHandle.
        updatePreview();
        updateSelectedFileInfo();
        switchFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_send_chooser;
    }

    @Override
    protected void initView(Context context) {
        titleTxt = (TextView)findViewById(R.id.title_text);
        selectedSizeTxt = (TextView)findViewById(R.id.selected_size);
        radioGrp = (RadioGroup)findViewById(R.id.tabs_menu);
        leftRbt = (RadioButton)findViewById(R.id.tabs_left_btn);
        rightRbt = (RadioButton)findViewById(R.id.tabs_right_btn);
        forwardBtn = (Button)findViewById(R.id.forward_btn);
        backBtn = (Button)findViewById(R.id.back_btn);
        sendBtn = (Button)findViewById(R.id.send_btn);
        previewBtn = (Button) findViewById(R.id.preview_btn);
        freeDataTips = (TextView)findViewById(R.id.data_free_tips_in_file_chooser);

        // Sets the zero-selection state: count 0, size "0B" and a disabled send button, until
        // updateSelectedFileInfo replaces it.
        String btnText = String.format(getString(R.string.file_send_choose_send_btn), 0);
        sendBtn.setText(btnText);

        String sizeTxt = String.format(getString(R.string.file_send_choose_size_txt), "0B");
        selectedSizeTxt.setText(sizeTxt);
        sendBtn.setEnabled(false);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        // The handler field is built at construction, so it already exists when the base class
        // asks for it.
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        leftRbt.setOnClickListener(this);
        rightRbt.setOnClickListener(this);
        forwardBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        // The custom navigation bar id is set before the base onPostCreate runs.
        super.setCustomizeNaviBar(R.id.navi);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void setFragmentHandle(Refreshable handle) {
        fragmentHandle = handle;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tabs_left_btn:
                // Pop then push replaces the top stack entry with the download root instead of
                // growing the stack, so a tab switch never leaves a path to go back to.
                if(curSelectedNaviIndex != NAVI_INDEX_LEFT) {
                    FileSelectionCache.getInstance().popPath();
                    FileSelectionCache.getInstance().pushPath(PATH_VIRTUAL_DOWNLOAD);
                    switchFragment();
                }
                break;

            case R.id.tabs_right_btn:
                if(curSelectedNaviIndex != NAVI_INDEX_RIGHT) {
                    FileSelectionCache.getInstance().popPath();
                    FileSelectionCache.getInstance().pushPath(PATH_VIRTUAL_ALBUM);
                    switchFragment();
                }
                break;

            // The forward button abandons the selection through cancel, which also notifies the
            // page in web or input bar mode.
            case R.id.forward_btn:
                cancel();
                break;

            case R.id.back_btn:
                backFragment();
                break;

            case R.id.preview_btn: {
                // The selected photos go into PhotoCache under the intent's hash code, and only
                // that integer id travels as an extra, so the preview activity reads the array
                // back from the cache.
                List<Photo> selectedPhoto = FileSelectionCache.getInstance().getSelectedPhotos();
                Photo photos[] = new Photo[selectedPhoto.size()];
                selectedPhoto.toArray(photos);
                // The preview screen gets a static reference to this activity.
                PreviewMediaFileForSend.activityHandle = this;
                Intent intent = new Intent(this, PreviewMediaFileForSend.class);
                intent.putExtra(CHATIMID_TAG, chatImid);
                intent.putExtra(CHATTPYE_TAG, chatType);
                PhotoCache.putPhotos(intent.hashCode(), photos);
                intent.putExtra("key_images_array_id", intent.hashCode());
                intent.putExtra("key_image_position", 0);
                intent.putExtra("isWebApp", isWebApp);
                intent.putExtra("isInputBar", isInputBar);
                startActivity(intent);
                break;
            }

            case R.id.send_btn:

                // With nothing selected the send button click is ignored, even though
                // updateSelectedFileInfo already disables the button in that state.
                if (!FileSelectionCache.getInstance().isSelectionEmpty()) {
                    sendFile(FileSelectionCache.getInstance().getSelectedPaths());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up the path stack one level at a time; with the download root pushed at
        // start, the first back reaches the all-storage view and the next one cancels and
        // finishes.
        if(!FileSelectionCache.getInstance().isPathStackEmpty()) {
            backFragment();
        } else {
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tab index and chat ids are saved; the path stack and selection stay in the
        // FileSelectionCache singleton.
        outState.putInt(BUNDLE_KEY_CURRENT_SELECT_NAVI_INDEX, curSelectedNaviIndex);
        outState.putLong(CHATIMID_TAG, chatImid);
        outState.putInt(CHATTPYE_TAG, chatType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isFileElementSelected(String element) {
        return checkFileSelected(element);
    }

    // 返回值: 21 成功, 22 文件过多, 23 文件不存在, 24 文件过大, 26 空文件, 27 类型不支持
    @Override
    public int addFileElement(String element) {
        // An already-selected path is only logged and reported as success, so the count and total
        // size are not added twice.
        if (checkFileSelected(element)) {
            LogUtil.e("file_send_choose", "adding already added file");
        } else {
            File fileElement = new File(element);
            // Checks run in a fixed order (existence, empty file, size limit, input bar limit,
            // extension, count), and the first failure shows its toast and returns its code
            // without touching the selection.
            if (!fileElement.exists()) {
                Toast.makeText(this, R.string.file_send_choose_msg_no_file, Toast.LENGTH_SHORT).show();
                return 23;
            } else if (FileUtil.getFileSize(fileElement) == 0) {   //空文件
                Toast.makeText(this, R.string.file_send_choose_msg_empty_file, Toast.LENGTH_SHORT).show();
                return 26;
            }
            //文件大小限制
            long maxSize = getMaxFileSize();
            // The chat size limit is skipped in input bar mode, which uses inputBarFileMaxSize
            // below instead.
            if (fileElement.length() > maxSize && !isInputBar)  {
                // Builds the limit for the toast with one decimal: 4 GiB gives 4.0 so "4.0G", 1
                // GiB gives "1.0G", and the 300 MiB fallback gives "300.0M".
                DecimalFormat df = new DecimalFormat("#.0");
                String prefix;
                if (maxSize >= NUM_1G) {
                    double size = maxSize * 1.0 / NUM_1G;
                    prefix = df.format(size) + "G";
                } else {
                    double size = maxSize * 1.0 / (1024 * 1024);
                    prefix = df.format(size) + "M";
                }
                Toast.makeText(FileSendChooser.this, getString(R.string.file_send_choose_msg_too_large_file_args, prefix), Toast.LENGTH_SHORT).show();
                return 24;
            }

            // Only in input bar mode; with the default 300 the cutoff is 314,572,800 bytes, and
            // the toast shows the megabyte figure.
            if (isInputBar && fileElement.length() > inputBarFileMaxSize * NUM_1M) {
                Toast.makeText(FileSendChooser.this, getString(R.string.group_app_inputbar_file_out_maxsize, inputBarFileMaxSize), Toast.LENGTH_SHORT).show();
                return 24;
            }

            if (isWebApp || isInputBar) {
                if (acceptArray != null) {
                    String ext = FileUtil.getFileExtension(fileElement.getName());
                    // A file without an extension is matched as "", so such files pass only when
                    // the accept list holds an empty string; other extensions are lower-cased
                    // first, so "PDF" matches "pdf".
                    if (ext == null) {
                        ext = "";
                    } else {
                        ext = ext.toLowerCase();
                    }
                    if (!acceptArray.contains(ext)) {
                        Toast.makeText(FileSendChooser.this, R.string.web_input_bar_file_no_accept, Toast.LENGTH_SHORT).show();
                        return 27;
                    }
                }
            }

            if (isWebApp || isInputBar) {
                // The count is taken before this file is added, so count > multiple - 1 means the
                // selection is already full; with multiple = 1 a second file is refused while one
                // is selected.
                if (FileSelectionCache.getInstance().getSelectedPathCount() > multiple - 1) {
                    Toast.makeText(FileSendChooser.this, String.format(getString(R.string.file_send_choose_msg_too_many_file), multiple), Toast.LENGTH_SHORT).show();
                    return 22;
                }
            } else {
                // In chat mode count > 8 rejects the tenth file, capping the selection at 9, and
                // the toast shows 9.
                if (FileSelectionCache.getInstance().getSelectedPathCount() > 8) {
                    Toast.makeText(FileSendChooser.this, String.format(getString(R.string.file_send_choose_msg_too_many_file), 9), Toast.LENGTH_SHORT).show();
                    return 22;
                }
            }
            // Path and size are added together so the cache total matches the selected files, and
            // updateSelectedFileInfo then redraws the count, size and send button.
            FileSelectionCache.getInstance().addSelectedPath(element);
            FileSelectionCache.getInstance().addTotalSize(fileElement.length());
            updateSelectedFileInfo();
            return 21;
        }
        return 21;
    }

    // 返回值: 31 成功, 32 参数无效, 33 未选中, 34 文件不存在
    @Override
    public int removeFileElement(String element) {
        // Checks run from an empty argument, to a missing file, to a path that is not selected,
        // each returning its own code.
        if (TextUtils.isEmpty(element)) {
            return 32;
        }

        File fileElement = new File(element);
        if (!fileElement.exists()) {
            return 34;
        }

        // The size is subtracted only when the cache really removed the path, so the total cannot
        // go below the sum of the selected files.
        boolean result = FileSelectionCache.getInstance().removeSelectedPath(element);
        if (result) {
            FileSelectionCache.getInstance().subtractTotalSize(fileElement.length());
            updateSelectedFileInfo();
            return 31;
        } else {
            return 33;
        }
    }

    @Override
    @SuppressLint("CommitTransaction")
    public FragmentTransaction getFragmentTransaction() {
        // Returns an uncommitted transaction; the calling fragment must commit it, and the
        // SuppressLint annotation silences the lint check for the missing commit here.
        return fragmentManager.beginTransaction();
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * chooser alive, and drops messages once it has been collected.
     */
    private static class ChooserHandler extends Handler {
        private final WeakReference<FileSendChooser> chooserRef;

        ChooserHandler(FileSendChooser manager) {
            chooserRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            FileSendChooser chooser = chooserRef.get();
            if (chooser != null) {
                switch (msg.what) {
                    // This message unregisters the handler from UIEvent before finishing, so no
                    // more events go to a closing activity.
                    case 16388:
                        UIEvent.getInstance().unregisterHandler(chooser.handler);
                        chooser.finish();
                        break;
                    // Refreshes the preview button and the visible fragment, only when a fragment
                    // has registered.
                    case 16389: {
                        if (chooser.fragmentHandle != null) {
                            chooser.updatePreview();
                            chooser.fragmentHandle.refresh();
                        }
                        break;
                    }
                    // The message object is unboxed as a boolean, and it shows or hides the
                    // free-data tip.
                    case 131128: {
                        boolean isFreeStatus = (boolean)msg.obj;
                        chooser.freeDataTips.setVisibility(isFreeStatus? View.VISIBLE: View.GONE);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }


    private void updateSelectedFileInfo() {
        // The send button is enabled exactly when at least one path is selected.
        if (FileSelectionCache.getInstance().getSelectedPathCount() > 0) {
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setEnabled(false);
        }

        // formatShortFileSize turns the cache byte total into a short, localized size string for
        // the label.
        String sizeTxt = String.format(getString(R.string.file_send_choose_size_txt), Formatter.formatShortFileSize(this, FileSelectionCache.getInstance().getTotalSize()));
        selectedSizeTxt.setText(sizeTxt);
        String btnText = String.format(getString(R.string.file_send_choose_send_btn), FileSelectionCache.getInstance().getSelectedPathCount());
        sendBtn.setText(btnText);
    }

    private boolean checkFileSelected(String filePath) {
        return FileSelectionCache.getInstance().isPathSelected(filePath);
    }

    /**
     * Hides the back button, tabs and title first, then shows only what the current stack needs,
     * so nothing from the previous path stays visible.
     */
    private void initViews() {
        backBtn.setVisibility(View.GONE);
        radioGrp.setVisibility(View.GONE);
        titleTxt.setVisibility(View.GONE);

        // An empty stack means the all-storage view: the title is shown and there is no back
        // button.
        if (FileSelectionCache.getInstance().isPathStackEmpty()) {
            titleTxt.setVisibility(View.VISIBLE);
            titleTxt.setText(R.string.file_send_choose_all);
        } else {
            backBtn.setVisibility(View.VISIBLE);
            String bottomPath = FileSelectionCache.getInstance().bottomPath();
            String topPath = FileSelectionCache.getInstance().topPath();
            // The tabs are shown whenever the download root is at the bottom, but on the album
            // side only while the album root itself is on top; deeper album entries show a title
            // instead.
            if (bottomPath.equals(PATH_VIRTUAL_DOWNLOAD)) {
                radioGrp.setVisibility(View.VISIBLE);
            } else if (bottomPath.equals(PATH_VIRTUAL_ALBUM)) {
                if (topPath.equals(PATH_VIRTUAL_ALBUM)) {
                    radioGrp.setVisibility(View.VISIBLE);
                } else {
                    titleTxt.setVisibility(View.VISIBLE);
                    // A top entry of "0" gets the video title, and any other album entry gets the
                    // photo title.
                    if (topPath.equals("0")) {
                        titleTxt.setText(R.string.file_send_choose_title_video);
                    } else {
                        titleTxt.setText(R.string.file_send_choose_title_photo);
                    }
                }
            } else if (bottomPath.equals(PATH_VIRTUAL_MEMORY)) {
                titleTxt.setVisibility(View.VISIBLE);
                titleTxt.setText(R.string.file_send_choose_memory);
            } else if (bottomPath.equals(PATH_VIRTUAL_SD)) {
                titleTxt.setVisibility(View.VISIBLE);
                titleTxt.setText(R.string.file_send_choose_sd_card);
            }
        }
        // The free-data tip starts from HolyCardLogic's current state; later changes come through
        // the handler message.
        freeDataTips.setVisibility(HolyCardLogic.getInstance().isFreeStatus()? View.VISIBLE:View.GONE);
    }

    void updatePreview() {
        // The preview button shows only while photos are selected, and only once a fragment has
        // registered.
        if (fragmentHandle != null) {
            if (FileSelectionCache.getInstance().getSelectedPhotoCount() > 0) {
                previewBtn.setVisibility(View.VISIBLE);
            } else {
                previewBtn.setVisibility(View.GONE);
            }
        }
    }

    private void initParam() {
        // Called again on recreation, before saved state overrides the chat id and type; missing
        // extras give 0 for ids, false for the mode flags, 1 for multiple and 300 MB for the input
        // bar limit.
        Intent intent = getIntent();
        chatImid = intent.getLongExtra(CHATIMID_TAG, 0);
        chatType = intent.getIntExtra(CHATTPYE_TAG, 0);
        isWebApp = intent.getBooleanExtra("isWebApp", false);
        acceptArray = intent.getStringArrayListExtra("accept");
        multiple = intent.getIntExtra("multiple", 1);
        isInputBar = intent.getBooleanExtra("isInputBar", false);
        inputBarFileMaxSize = intent.getIntExtra("inputbarFileMaxSize", 300);
    }

    /**
     * Every fragment created so far is hidden in the same transaction that then shows or adds the
     * wanted one, so only one fragment is ever visible.
     */
    private void hideFragment(FragmentTransaction ft) {
        if (ft != null) {
            if (picListFragment != null) {
                ft.hide(picListFragment);
            }
            if (folderListFragment != null) {
                ft.hide(folderListFragment);
            }
            if (tabsListFragment != null) {
                ft.hide(tabsListFragment);
            }
            if (albumListFragment != null) {
                ft.hide(albumListFragment);
            }
            if (mainFragment != null) {
                ft.hide(mainFragment);
            }
        }
    }

    /**
     * Chooses the fragment from the bottom (root) and top (current) stack entries, creating each
     * kind once and reconfiguring it on later visits; if no branch matches, everything stays
     * hidden and the transaction is still committed.
     */
    private void switchFragment() {
        if (fragmentManager != null) {
            String rootPath = getRootPath();
            String curPath = getCurPath();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            hideFragment(ft);
            // The memory and SD branches share one FileChooseListFragment, which is re-pointed at
            // the current directory on every level of either tree.
            if (rootPath.equals(PATH_VIRTUAL_MEMORY) && !TextUtils.isEmpty(curPath)) { //memory
                if (folderListFragment == null) {
                    folderListFragment = FileChooseListFragment.newInstance(curPath, FILE_TYPE.ALL, true);
                    ft.add(R.id.activity_content, folderListFragment);
                } else {
                    folderListFragment.updateArgs(curPath, 0, 0, true, true);
                    ft.show(folderListFragment);
                }
            } else if (rootPath.equals(PATH_VIRTUAL_SD) && !TextUtils.isEmpty(curPath)) {
                if (folderListFragment == null) {
                    folderListFragment = FileChooseListFragment.newInstance(curPath, FILE_TYPE.ALL, true);
                    ft.add(R.id.activity_content, folderListFragment);
                } else {
                    folderListFragment.updateArgs(curPath, 0, 0, true, true);
                    ft.show(folderListFragment);
                }
            } else if (rootPath.equals(PATH_VIRTUAL_ROOT) && curPath.equals(PATH_VIRTUAL_ROOT)) {        //all_the_media
                if (mainFragment == null) {
                    mainFragment = new FileListFragment();
                    ft.add(R.id.activity_content, mainFragment);
                } else {
                    mainFragment.configure(curPath,0, 0, true, true);
                    ft.show(mainFragment);
                }
            } else if (rootPath.equals(PATH_VIRTUAL_ALBUM) && curPath.equals(PATH_VIRTUAL_ALBUM)) {        //album
                if (albumListFragment == null) {
                    albumListFragment = AlbumFolderFragment.newInstance(curPath);
                    ft.add(R.id.activity_content, albumListFragment);
                } else {
                    albumListFragment.updateArgs(curPath, 0, 0, true, true);
                    ft.show(albumListFragment);
                }
                // Tab check and index are updated here and not in onClick, so restored or
                // back-navigated states also mark the right tab.
                rightRbt.setChecked(true);
                curSelectedNaviIndex = NAVI_INDEX_RIGHT;
            } else if (rootPath.equals(PATH_VIRTUAL_DOWNLOAD) && curPath.equals(PATH_VIRTUAL_DOWNLOAD)) {        //download
                if (tabsListFragment == null) {
                    tabsListFragment = new FileTabsFragment();
                    tabsListFragment.setWebApp(isWebApp);
                    tabsListFragment.setInputBar(isInputBar);
                    ft.add(R.id.activity_content, tabsListFragment);
                } else {
                    tabsListFragment.configure(curPath, 0, 0, true, true);
                    ft.show(tabsListFragment);
                }
                leftRbt.setChecked(true);
                curSelectedNaviIndex = NAVI_INDEX_LEFT;
            } else if (rootPath.equals(PATH_VIRTUAL_ALBUM) && !TextUtils.isEmpty(curPath)) {    //gallery
                if (picListFragment == null) {
                    picListFragment = PhotoGridFragment.newInstance(curPath, 101, 0);
                    picListFragment.setWebApp(isWebApp);
                    picListFragment.setInputBar(isInputBar);
                    ft.add(R.id.activity_content, picListFragment);
                } else {
                    picListFragment.configure(curPath, 101, 0, true, true);
                    ft.show(picListFragment);
                }
            }
            // Fragments are added or shown in one commit, after the hide calls above.
            ft.commit();
        }
    }

    /**
     * The bottom entry is the tree being browsed; with an empty stack it is the virtual root.
     */
    private String getRootPath() {
        return FileSelectionCache.getInstance().bottomPathOrDefault(PATH_VIRTUAL_ROOT);
    }

    /**
     * The top entry is the directory or album now shown, with the same virtual-root fallback.
     */
    private String getCurPath() {
        return FileSelectionCache.getInstance().topPathOrDefault(PATH_VIRTUAL_ROOT);
    }

    /**
     * Pop first, then pick the fragment for the new top, then refresh the header to match.
     */
    private void backFragment() {
        FileSelectionCache.getInstance().popPath();
        switchFragment();
        initViews();
    }

    @Override
    public void enterFragment(String dirCode) {
        // Called by child fragments to go one level deeper, pushing their directory or album code
        // so back can return through backFragment.
        FileSelectionCache.getInstance().pushPath(dirCode);
        switchFragment();
        initViews();
    }

    @Override
    public String getCurrentPath() {
        return getCurPath();
    }

    @Override
    public void updatePreviewView() {
        updatePreview();
    }

    @Override
    public long getChatImid() {
        return chatImid;
    }

    @Override
    public int getChatType() {
        return chatType;
    }

    /**
     * In web app or input bar mode the page is called back with null, so it sees the chooser
     * closed with no files.
     */
    private void cancel() {
        // The two mode checks are independent ifs, so if both flags were set both callbacks would
        // run.
        if (isWebApp) {
            CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", null);
        }
        if (isInputBar) {
            CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", null);
        }

        //清除选中态的数据
        FileSelectionCache.getInstance().clear();
        finish();
    }

    /**
     * Sends at once on Wi-Fi or in free-data status, asks for confirmation on other connections,
     * and only shows a notice with no network; every sending path clears the shared selection and
     * then finishes.
     */
    private void sendFile(final List<String> paths) {
        if (BOSNetworkTypeUtil.isNetworkConnected(this)) {
            if (BOSNetworkTypeUtil.NETWORK_TYPE.TYPE_WIFI == BOSNetworkTypeUtil.getNetworkType(this) ||
                    HolyCardLogic.getInstance().isFreeStatus()) {
                if (isWebApp) {
                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", paths);
                    FileSelectionCache.getInstance().clear();
                    finish();
                } else if (isInputBar) {
                    // The input bar callback gets a list whose first element is an empty string,
                    // followed by the selected paths read again from the cache.
                    List<String> pathList = new ArrayList<String>();//第一个元素留空
                    pathList.add("");
                    pathList.addAll(FileSelectionCache.getInstance().getSelectedPaths());
                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", pathList);
                    FileSelectionCache.getInstance().clear();
                    finish();
                }  else {
                    MessageLogic.getInstance().sendFiles(paths, chatImid, chatType);
                    FileSelectionCache.getInstance().clear();
                    finish();
                }
            } else {
                // Cancel only dismisses the dialog and keeps the selection; Send runs the same
                // three mode branches as the direct path above.
                DialogLogic.getInstance().showFourFieldDialog(this,
                        getString(R.string.fshare_title_toast),
                        getString(R.string.fshare_networktoast_upload),
                        getString(R.string.fshare_button_cancel),
                        getString(R.string.fshare_button_send),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                if (isWebApp) {
                                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", paths);
                                    FileSelectionCache.getInstance().clear();
                                    FileSendChooser.this.finish();
                                } else if (isInputBar) {
                                    List<String> pathList = new ArrayList<String>();
                                    pathList.add("");
                                    pathList.addAll(FileSelectionCache.getInstance().getSelectedPaths());
                                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", pathList);
                                    FileSelectionCache.getInstance().clear();
                                    FileSendChooser.this.finish();
                                }  else {
                                    MessageLogic.getInstance().sendFiles(paths, chatImid, chatType);
                                    FileSelectionCache.getInstance().clear();
                                    FileSendChooser.this.finish();
                                }
                                return true;
                            }
                        });

            }
        } else {
            // With no connection both buttons just dismiss the dialog, and the selection stays in
            // place for a later try.
            DialogLogic.getInstance().showContextDialog(this,
                    getString(R.string.fshare_title_network_toast),
                    getString(R.string.fshare_no_network_toast),
                    getString(R.string.fshare_no_network_button),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
        }
    }
}

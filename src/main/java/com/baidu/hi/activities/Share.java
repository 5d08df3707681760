/*
 * Receives share intents from other apps, or through the app's own share action, and forwards them
 * to ShareLogic. It first makes sure the user is logged in; if not, it sends the intent on to
 * Login and resumes when the result comes back. The intent is then turned into a ShareMessage or
 * ShareInfo, checked with validateForShare and handed to ShareLogic along with a handler. Each
 * outcome goes back to the caller as a result intent holding errorCode and errorMsg:
 * setHiShareErrorCode handles local failures, handleMessage handles replies posted by ShareLogic,
 * and both then finish. A lock-guarded static instance keeps only the newest Share running.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("GoogleAppIndexingApiWarning")
public class Share extends BaseActivity {
    private static final String TAG = "Share";

    /**
     * Passed to Login as the requestCode extra and compared in onActivityResult to decide whether
     * to resume the share.
     */
    public static final int LOGIN_REQUEST_CODE = 4568;
    private static final String HI_SHARE_ACTION = "com.baidu.hi.action.share";
    /**
     * Extra key that carries the caller's package through the Login round trip; when present it
     * overrides getCallingPackage().
     */
    private static final String CALLING_PACKAGE_NAME = "callingPackageName";
    /**
     * The most recently created Share; each read or write happens under mLock.
     */
    private static Share instance = null;
    private final Object mLock = new Object();

    private String callingPackage = null;

    /**
     * Holds the activity weakly, so a pending message does not keep a destroyed Share alive;
     * messages that arrive after the activity was collected are dropped.
     */
    private static class ShareHandler extends Handler {
        private final WeakReference<Share> shareRef;

        ShareHandler(Share act) {
            this.shareRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            Share handler = shareRef.get();
            if (handler != null) {
                super.handleMessage(msg);
                handler.handleMessage(msg);
            }
        }
    }

    private final Handler handler = new ShareHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A new Share finishes any earlier one that is still running before taking the static
        // slot, so only the newest share flow stays open.
        synchronized (mLock) {
            if (instance != null) {
                if (!instance.isFinishing()) {
                    instance.finish();
                }
            }
            instance = this;
        }

        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {

        // getCallingPackage() is the default; the forwarded extra wins when it is present.
        callingPackage = getCallingPackage();
        if (getIntent() != null && getIntent().hasExtra(CALLING_PACKAGE_NAME)) {
            callingPackage = getIntent().getStringExtra(CALLING_PACKAGE_NAME);
        }
        closeApplicationExceptShare();

        if (LoginLogic.getInstance().needLogin(false)) {
            // The original intent is reused, so its action, type, streams and clip data reach
            // Login unchanged; the read-URI flag forwards access to the shared content.
            Intent loginIntent = getIntent();
            loginIntent.setClass(this, Login.class);
            loginIntent.putExtra("requestCode", LOGIN_REQUEST_CODE);
            loginIntent.putExtra(CALLING_PACKAGE_NAME, callingPackage);
            loginIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(loginIntent);
            // This Share ends here; sharing continues only if a matching result later reaches
            // onActivityResult.
            finish();
        } else {
            beginShare(callingPackage);
        }
    }

    @Override
    protected Handler initHandler() {
        // The base class gets no handler; ShareLogic is given the ShareHandler field directly.
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult  requestCode:" + requestCode
                + " resultCode: " + resultCode);
        // Only the login request code combined with RESULT_OK resumes the share.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            beginShare(callingPackage);
        } else {
            // 当用户跳过登录时，也要结束Share
            // 另外，出现不期望的返回码时也直接finish
            finish();
        }
    }

    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    private void beginShare(final String callingPackage) {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        // The text of the first clip item is later set as remoteId on image and file messages.
        String content_id = getHiShareAdditionalText(intent);
        // With a null action, no branch runs and no result is set here.
        if (action != null) {
            switch (action) {
                case HI_SHARE_ACTION:
                    LogUtil.d(TAG, "beginShare :: HI_SHARE_ACTION");
                    gotoHiShareAction(intent, callingPackage);
                    break;
                case Intent.ACTION_SEND:
                    LogUtil.d(TAG, "beginShare :: ACTION_SEND");
                    // Single item: an image type with a stream is shared as an image without a
                    // size check, any other type with a stream must pass the size and type check,
                    // text without a stream becomes a text message, and anything else returns 477.
                    Uri uri = intent.getParcelableExtra("android.intent.extra.STREAM");
                    if ((type != null) && (uri != null)) {
                        if (type.startsWith("image/")) {
                            gotoShareImageMessage(uri, null, content_id);
                        } else {
                            // On failure, checkFileSizeAndTypeByUri has already shown a toast and
                            // finished, so no error code is set here.
                            if (checkFileSizeAndTypeByUri(uri)) {
                                gotoShareFileMessage(uri, null, content_id);
                            }
                        }
                    } else if ((type != null) && (type.startsWith("text/"))) {
                        gotoShareTextMessage(intent);
                    } else {
                        setHiShareErrorCode(477);
                    }
                    break;
                case Intent.ACTION_SEND_MULTIPLE:
                    LogUtil.d(TAG, "beginShare :: ACTION_SEND_MULTIPLE");
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if ((type != null) && (uris != null)) {
                        if (type.startsWith("image/")) {
                            // A batch marked as images is sent as files if any entry has a
                            // non-image extension; for example, .jpg, .jpg and .mp4 gives true, so
                            // each of the three is size-checked and shared as a file.
                            boolean containVidio = checkIfMultiImageContainVideo(uris);
                            if (checkMultiImageAndFileCount(uris, true, containVidio)) {
                                if (!containVidio) {
                                    gotoShareImageMessage(null, uris, content_id);
                                } else {
                                    boolean allValid = true;
                                    // Stops at the first failing entry; that check has already
                                    // finished the activity.
                                    for (Uri uriImage : uris) {
                                        if (!checkFileSizeAndTypeByUri(uriImage)) {
                                            allValid = false;
                                            break;
                                        }
                                    }
                                    if (allValid) {
                                        gotoShareFileMessage(null, uris, content_id);
                                    }
                                }
                            }
                        } else {
                            // A non-image batch must pass the same limit of 9, and then every
                            // entry must pass the per-file check.
                            if (checkMultiImageAndFileCount(uris, false, false)) {
                                boolean allValid = true;
                                for (Uri uriFile : uris) {
                                    if (!checkFileSizeAndTypeByUri(uriFile)) {
                                        allValid = false;
                                        break;
                                    }
                                }
                                if (allValid) {
                                    gotoShareFileMessage(null, uris, content_id);
                                }
                            }
                        }
                    } else {
                        setHiShareErrorCode(477);
                    }
                    break;
                default:
                    LogUtil.d(TAG, "beginShare :: default");
                    // Any other action is answered with error 477.
                    setHiShareErrorCode(477);
                    break;
            }
        }
    }

    private void gotoHiShareAction(Intent intent, String callingPackage) {
        String apiKey = intent.getStringExtra("apiKey");
        String title = intent.getStringExtra("title");
        String digest = intent.getStringExtra("desc");
        byte[] thumbData = intent.getByteArrayExtra("thumbData");
        String thumbUrl = intent.getStringExtra("thumbUrl");
        // Type defaults to 1; type 1 builds a plain ShareMessage and every other type builds a
        // ShareInfo.
        int type = intent.getIntExtra("type", 1);
        String linkUrl = intent.getStringExtra("linkUrl");
        byte[] contentData = intent.getByteArrayExtra("contentData");
        String pkgName = intent.getStringExtra("pkgName");
        // A missing or empty pkgName falls back to the caller's package.
        if (pkgName == null || pkgName.length() <= 0) {
            pkgName = callingPackage;
        }

        ShareMessage msg;
        if (type == 1) {
            msg = new ShareMessage("android", apiKey, pkgName, title,
                    digest, thumbData, thumbUrl, ContentType.valueOf(type),
                    linkUrl, contentData);
        } else {
            msg = new ShareInfo("android", apiKey, pkgName, title, digest,
                    thumbData, thumbUrl, ContentType.valueOf(type),
                    linkUrl, contentData);
        }

        // 200 is the success value used throughout this class; any other code is returned to the
        // caller and the activity finishes.
        int errorCode = msg.validateForShare();
        if (errorCode != 200) {
            setHiShareErrorCode(errorCode);
        } else {
            ShareLogic logic = ShareLogic.getInstance();
            logic.shareWithTargets(Share.this, msg, handler, true);
        }
    }

    private void gotoShareTextMessage(Intent intent) {
        String digest = intent.getStringExtra(Intent.EXTRA_TEXT);
        String digest_head = intent.getStringExtra("android.intent.extra.TITLE");
        // Digest rules: title "T" with text "X" gives "T:X", title only gives "T", text only keeps
        // the text, and neither gives "" with error 478.
        if (StringUtil.isNotBlank(digest_head) && StringUtil.isNotBlank(digest)) {
            digest = digest_head + ":" + digest;
        } else {
            if (!StringUtil.isNotBlank(digest)) {
                if (StringUtil.isNotBlank(digest_head)) {
                    digest = digest_head;
                } else {
                    digest = "";
                    setHiShareErrorCode(478);
                }
            }
        }
        ShareMessage msg = new ShareInfo("android", null, null,
                getString(R.string.share_txt_msg_title), digest,
                new byte[0], null, ContentType.SYS_TEXT, null, new byte[0]);
        int errorCode = msg.validateForShare();
        if (errorCode != 200) {
            // Code 479 also shows the text-too-long toast before the error is returned.
            if (errorCode == 479) {
                Toast.makeText(this, getString(R.string.chat_text_length_beyond),
                        Toast.LENGTH_SHORT).show();
            }
            setHiShareErrorCode(errorCode);
        } else {
            ShareLogic logic = ShareLogic.getInstance();
            logic.shareWithTargets(Share.this, msg, handler, true);
        }
    }

    private void gotoShareImageMessage(Uri imageUri, ArrayList<Uri> imageUris, String content_id) {
        ShareMessage msg = new ShareInfo("android", null, null, null,
                null, new byte[0], null, ContentType.SYS_IMAGE,
                null, new byte[0]);
        // Cleared first, so the list holds exactly the single uri, or the whole list when one is
        // given.
        msg.imageUris.clear();
        if (imageUris == null) {
            msg.imageUris.add(imageUri);
        } else {
            msg.imageUris.addAll(imageUris);
        }
        msg.setTitle(getString(R.string.share_img_msg_title));
        // The digest is formatted with the number of images, for example 3 for a batch of three.
        msg.setDigest(getString(R.string.share_img_msg_digest, msg.imageUris.size()));
        // remoteId is set only when the clip text is not blank.
        if (StringUtil.isNotBlank(content_id)) {
            msg.remoteId = content_id;
        }

        int errorCode = msg.validateForShare();
        if (errorCode != 200) {
            setHiShareErrorCode(errorCode);
        } else {
            ShareLogic.getInstance().shareWithTargets(Share.this, msg, handler, true);
        }
    }

    /**
     * Same flow as the image message, but fills fileUris with ContentType.SYS_FILE and uses the
     * file title and digest.
     */
    private void gotoShareFileMessage(Uri fileUri, ArrayList<Uri> fileUris, String content_id) {
        ShareMessage msg = new ShareInfo("android", null, null, null,
                null, new byte[0], null, ContentType.SYS_FILE,
                null, new byte[0]);
        msg.fileUris.clear();
        if (fileUris == null) {
            msg.fileUris.add(fileUri);
        } else {
            msg.fileUris.addAll(fileUris);
        }

        msg.setTitle(getString(R.string.share_file_msg_title));
        msg.setDigest(getString(R.string.share_file_msg_digest, msg.fileUris.size()));
        if (StringUtil.isNotBlank(content_id)) {
            msg.remoteId = content_id;
        }
        int errorCode = msg.validateForShare();
        if (errorCode != 200) {
            setHiShareErrorCode(errorCode);
        } else {
            ShareLogic.getInstance().shareWithTargets(Share.this, msg, handler, true);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private String getHiShareAdditionalText(final Intent intent) {
        String text = null;
        // Below API 16, clip data is not read and null is returned.
        if (Build.VERSION.SDK_INT < 16) {
            //API 小于 16 时，不处理额外参数
            return null;
        }

        // Returns null when the intent has no clip items, and "" when the first item has no text;
        // only the first item is read.
        if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            ClipData.Item item = intent.getClipData().getItemAt(0);

            if (item != null && item.getText() != null) {
                text =  String.valueOf(item.getText());
            } else {
                text = "";
            }
        }

        return text;
    }

    /**
     * Both branches allow at most 9 uris; the flags only choose the toast text. For example, 10
     * images gives a toast, a finish and false, while a null list returns true.
     */
    private boolean checkMultiImageAndFileCount(ArrayList<Uri> uris, boolean image,
                                                boolean isContainFile) {
        if (image) {
            if (uris != null && uris.size() > 9) {
                if (!isContainFile) {
                    Toast.makeText(this, getString(R.string.share_img_overnum_toast,
                            9), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.share_file_overnum_toast,
                            9), Toast.LENGTH_LONG).show();
                }
                finish();
                return false;
            }
        } else {
            if (uris != null && uris.size() > 9) {
                Toast.makeText(this, getString(R.string.share_file_overnum_toast,
                        9), Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        }
        return true;
    }

    private boolean checkIfMultiImageContainVideo(ArrayList<Uri> uris) {
        // Entries whose extension cannot be read are skipped; any extension with a type index
        // other than 1 makes this return true.
        for (Uri uriImage : uris) {
            String ext = FileUtil.getUriExtension(uriImage);
            if (StringUtil.hasNonBlankText(ext)) {
                if (OpenFileUtil.getFileTypeIndex(ext) != 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false after showing a toast and finishing, whether the stream cannot be opened or
     * read, is empty, is too large, or a non-content URI has no extension; the finally block
     * closes the stream on every path.
     */
    private boolean checkFileSizeAndTypeByUri(Uri imageFileUri) {
        InputStream is = null;
        try {
            is = HiApplication.context.getContentResolver().openInputStream(imageFileUri);
            if (is == null) {
                return false;
            }

            long bytesSize = 0;
            byte[] buffer = new byte[8192];
            int read;
            // Size is measured by reading the whole stream in 8192-byte chunks, stopping as soon
            // as the total passes 314572800 bytes (300 MiB), so oversized files are not read to
            // the end.
            while ((read = is.read(buffer)) != -1) {
                bytesSize += read;
                if (bytesSize > 314572800) {
                    break;
                }
            }
            if (bytesSize > 314572800) {
                Toast.makeText(this, getString(R.string.share_file_size_over), Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
            if (bytesSize <= 0) {
                Toast.makeText(this, getString(R.string.share_file_size_zero), Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
            String ext = FileUtil.getFileExtension(imageFileUri.toString());

            if (!imageFileUri.toString().startsWith("content://")) {
                if (ext == null || ext.length() == 0) {
                    if (imageFileUri.toString().startsWith("file://")
                            && Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
                        return true;
                    }
                    Toast.makeText(this, getString(R.string.share_file_not_supported), Toast.LENGTH_SHORT).show();
                    finish();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "FileNotFoundException | IOException");
            finish();
            return false;
        } finally {
            IoUtils.closeQuietly(is);
        }

        return true;
    }

    /**
     * Every local failure path ends here: RESULT_FIRST_USER with the code and its message,
     * followed by finish.
     */
    private void setHiShareErrorCode(int errorCode) {
        Intent data = new Intent();
        data.putExtra("errorCode", errorCode);
        LogUtil.d(TAG, "setHiShareErrorCode:: resultCode = "
                + Activity.RESULT_FIRST_USER + ", errorcode = " + errorCode);
        data.putExtra("errorMsg", ShareMessage.getErrorMessage(errorCode));
        setResult(Activity.RESULT_FIRST_USER, data);
        finish();
    }

    /**
     * Called through ShareHandler when ShareLogic posts a result: 200 maps to RESULT_OK, 401 to
     * RESULT_CANCELED, and any other code to RESULT_FIRST_USER; each case finishes the activity.
     */
    void handleMessage(final Message msg) {
        Intent data = new Intent();
        data.putExtra("errorCode", msg.what);
        data.putExtra("errorMsg", ShareMessage.getErrorMessage(msg.what));

        if (msg.what == 200) {
            LogUtil.d(TAG, "set result = -1, errorcode = " + msg.what);
            setResult(Activity.RESULT_OK, data);
        } else if (msg.what == 401) {
            LogUtil.d(TAG, "set result = 0, errorcode = " + msg.what);
            setResult(Activity.RESULT_CANCELED, data);
        } else {
            LogUtil.d(TAG, "set result = 1, errorcode = " + msg.what);
            setResult(Activity.RESULT_FIRST_USER, data);
        }
        LogUtil.w(TAG, "handleMessage:: errorCode = " + msg.what);
        finish();
    }

    @Override
    protected void checkFling(int direction) {

    }

    @Override
    protected void onStop() {
        // Each stop sets RESULT_CANCELED with no data.
        setResult(Activity.RESULT_CANCELED, null);
        super.onStop();
        LogUtil.d(TAG, "onStop ");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy ");
        synchronized (mLock) {
            // The slot is cleared only if it still points to this object, because a newer Share
            // may already have replaced it in onCreate.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }
}

/*
 * Lets a web page's file input pick or capture a file through Android activities and hands the
 * chosen Uri back to the page through a stored callback. openFileChooser keeps the callback, reads
 * the MIME type and capture mode, and builds either a direct capture intent or a chooser.
 * launchIntent starts that intent with request code 4 and falls back to a generic chooser when no
 * activity can handle it. The host must then pass the result to onActivityResult, which works out
 * the Uri and sends it to the callback. The Uri comes from the returned intent, or from the photo
 * path kept in mFileName when a camera returns no intent. Only one request can be pending at a
 * time, because a new chooser opens only while no callback is stored.
 */
package com.baidu.hi.webapp.core.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.baidu.hi.utils.LogUtil;
import com.baidu.webkit.sdk.ValueCallback;

import java.io.File;

/**
 * 处理文件选择.
 *
 */
public class FileChooserHandler {

    /**
     * Supplies the Activity used to launch intents, look up string resources and send the
     * media-scan broadcast; when it or its activity is null, nothing is launched and a camera
     * photo is not turned into a result.
     */
    private final WebEventListener mWebEvenListener;

    /**
     * Used to hold the path of pictures taken with {@link MediaStore#ACTION_IMAGE_CAPTURE}.
     */
    private String mFileName;

    /**
     * Becomes true once a result has been delivered to the page; this class never sets it back to
     * false.
     */
    private boolean mHandled;
    /**
     * Used in {@link #openFileChooser(ValueCallback, String, String)}.
     */
    private ValueCallback uploadCallback;

    /**
     * Flag set when the generic file chooser is launched as a fallback option.
     */
    private boolean useFallbackChooser = false;

    public FileChooserHandler(WebEventListener webEventListener) {
        mWebEvenListener = webEventListener;
    }

    public boolean isHandled() {
        return mHandled;
    }

    /**
     * Handles the file upload result.
     *
     * @param resultCode Result code from {@link Activity#onActivityResult(int, int, Intent)}.
     * @param intent     Intent from {@link Activity#onActivityResult(int, int, Intent)}.
     */
    @SuppressWarnings("ConstantConditions")
    public void onActivityResult(int resultCode, Intent intent) {
        // Every result is delivered except a cancel that comes back from the fallback chooser,
        // which only clears the flag and leaves the callback pending; a cancel from a normal
        // chooser still delivers null.
        if (resultCode != Activity.RESULT_CANCELED || !useFallbackChooser) {
            Uri result;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            } else {
                result = null;
            }

            // mFileName is set only by createImageCaptureIntent and cleared at each new request,
            // so it points at the photo the camera was asked to write.
            File file = mFileName != null ? new File(mFileName) : null;

            // A camera given EXTRA_OUTPUT can return RESULT_OK with a null intent, so the photo
            // file is used if it exists. For example, OK with no intent and an existing
            // ".../browser-photos/<millis>.jpg" yields a file Uri, and the scan broadcast makes
            // the photo visible to the media library.
            if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
                if (file != null && file.exists()) {
                    if (mWebEvenListener != null && mWebEvenListener.getActivity() != null) {
                        result = Uri.fromFile(file);
                        // 通知媒体库
                        mWebEvenListener.getActivity().sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
            }
            // Requires a pending callback, so this must follow openFileChooser. Clearing the
            // callback afterwards lets the next openFileChooser call store a new one.
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
            mHandled = true;
            useFallbackChooser = false;
        } else {
            useFallbackChooser = false;
        }
    }

    /**
     * Opens a chooser matching the accepted type and capture mode.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        // While a callback is pending, further requests are ignored.
        if (uploadCallback == null) {
            uploadCallback = uploadMsg;
            String[] acceptArray = acceptType.split(";");
            String targetAccept = acceptArray[0];
            String targetCapture = capture.length() > 0 ? capture : "filesystem";
            if (capture.equals("filesystem")) {
                for (String s : acceptArray) {
                    String[] item = s.split("=");
                    if (item.length == 2 && "capture".equals(item[0])) {
                        targetCapture = item[1];
                    }
                }

            }
            // Clears any stale photo path; each branch that builds an image-capture intent sets it
            // again, including the default branch through createIntent.
            mFileName = null;
            switch (targetAccept) {
                // An exact capture match launches the recorder directly; otherwise a chooser
                // offers the recorder next to a GET_CONTENT picker for the same type.
                case "image/*":
                    if (targetCapture.equals("camera")) {
                        launchIntent(createImageCaptureIntent());
                    } else {
                        Intent chooserIntent = buildChooserIntent(createImageCaptureIntent());
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("image/*"));
                        launchIntent(chooserIntent);
                    }
                    break;
                case "video/*":
                    if (targetCapture.equals("camcorder")) {
                        launchIntent(createVideoCaptureIntent());
                    } else {
                        Intent chooserIntent = buildChooserIntent(createVideoCaptureIntent());
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("video/*"));
                        launchIntent(chooserIntent);
                    }
                    break;
                case "audio/*":
                    if (targetCapture.equals("microphone")) {
                        launchIntent(createAudioCaptureIntent());
                    } else {
                        Intent chooserIntent = buildChooserIntent(createAudioCaptureIntent());
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent("audio/*"));
                        launchIntent(chooserIntent);
                    }
                    break;
                // Any other type, such as "application/pdf" or an empty string, gets the generic
                // chooser.
                default:
                    Intent chooserIntent = createIntent();
                    launchIntent(chooserIntent);
                    break;
            }
        }
    }

    /**
     * onActivityResult takes no request code, so matching code 4 to this handler is left to the
     * caller.
     */
    private void launchIntent(Intent intent) {
        if (mWebEvenListener != null && mWebEvenListener.getActivity() != null) {
            try {
                mWebEvenListener.getActivity().startActivityForResult(intent, 4);
            } catch (ActivityNotFoundException e) {
                try {
                    // The flag is set before the fallback launch so that a cancel from the generic
                    // chooser keeps the upload pending.
                    useFallbackChooser = true;
                    Intent fallBackIntent = createIntent();
                    mWebEvenListener.getActivity().startActivityForResult(fallBackIntent, 4);
                } catch (ActivityNotFoundException f) {
                    // The message is looked up by resource name at runtime from the host app's
                    // package.
                    if (mWebEvenListener.getActivity() != null) {
                        Activity context = mWebEvenListener.getActivity();
                        Toast.makeText(context,
                                context.getString(context.getResources().getIdentifier("explorer_upload_fail",
                                        "string", context.getPackageName())), Toast.LENGTH_LONG).show();
					}
                }
            }
        }
    }

    private Intent createIntent() {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        Intent selectorIntent = buildChooserIntent(
                createImageCaptureIntent(), createVideoCaptureIntent(),
                createAudioCaptureIntent());
        selectorIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        return selectorIntent;
    }

    private Intent buildChooserIntent(Intent... initialIntents) {
        // This title is used only when no activity is available to look up the localized string.
        String chooserTitle = "Please select file";
        if (mWebEvenListener != null && mWebEvenListener.getActivity() != null) {
            Activity context = mWebEvenListener.getActivity();
            chooserTitle = mWebEvenListener.getActivity().getString(context.getResources().getIdentifier
                    ("explorer_select_file", "string", context.getPackageName()));
		}
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        // The initial intents appear as extra entries beside the targets of the EXTRA_INTENT that
        // callers add.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        intent.putExtra(Intent.EXTRA_TITLE, chooserTitle);
        return intent;
    }

    /**
     * Creates an ACTION_GET_CONTENT intent.
     *
     * @return an ACTION_GET_CONTENT intent.
     */
    private static Intent createGetContentIntent(final String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return intent;
    }

    /**
     * Creates a MediaStore.ACTION_IMAGE_CAPTURE intent.
     *
     * @return a MediaStore.ACTION_IMAGE_CAPTURE intent.
     */
    private Intent createImageCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photos go to DCIM/browser-photos. mkdirs also returns false when the folder already
        // exists, so this log does not by itself mean the folder is missing.
        final File imageStorageDir = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DCIM);
        File file = new File(imageStorageDir.getAbsolutePath()
                + File.separator + "browser-photos");
        // 文件夹不存在,则创建。
        if (!file.mkdirs()) {
            LogUtil.e("", "createImageCaptureIntent mkdirs failed " + file.getName());
        }
        // Each call overwrites mFileName with a new timestamped path, so the most recently built
        // image intent decides which file onActivityResult checks.
        mFileName = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFileName)));

        return intent;
    }

    /**
     * Creates a MediaStore.ACTION_VIDEO_CAPTURE intent.
     *
     * @return a MediaStore.ACTION_VIDEO_CAPTURE intent.
     */
    private static Intent createVideoCaptureIntent() {
        // No output path is given, so the video's Uri can only come back as the returned intent's
        // data.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    /**
     * Creates a MediaStore.Audio.Media.RECORD_SOUND_ACTION intent.
     *
     * @return a MediaStore.Audio.Media.RECORD_SOUND_ACTION intent.
     */
    private static Intent createAudioCaptureIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

}

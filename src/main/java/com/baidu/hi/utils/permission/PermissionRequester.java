/*
 * Checks runtime permissions and serializes system permission requests through one static queue,
 * so only one system dialog is in flight at a time. check answers at once below Android M or when
 * everything is already granted; otherwise it queues the request and sends a system request if
 * none is pending. dispatchResult treats the queue head as the owner of an incoming result, splits
 * it into granted and denied, notifies on the chosen thread, may show PermissionDialog, then
 * restarts the next queued request. The requesting flag, the queue and the last dialog are shared
 * static state.
 */
package com.baidu.hi.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.overlaypermission.OverlayPermissionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionRequester {
    /**
     * Last explanatory dialog shown, held weakly. isCoveredByDialog reads it to skip requests that
     * dialog already explains.
     */
    private static WeakReference<PermissionDialog> dialogRef;

    /**
     * Set from the moment a system request is sent until dispatchResult handles a result.
     * requestNow sends only when it flips this from false to true.
     */
    private static AtomicBoolean requesting = new AtomicBoolean(false);
    /**
     * FIFO of requests that need a system dialog. The head owns the dialog on screen, and the rest
     * wait for dispatchResult to resume them.
     */
    private static Queue<RequestBuilder> pendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, even on versions where the storage group also holds
     * the read permission.
     */
    public static boolean hasStoragePermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasOverlayPermission(@NonNull Context context) {
        return OverlayPermissionManager.isOverlayPermissionGranted(context);
    }

    public static boolean hasCallLogPermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(@NonNull Context context) {
        int flag = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return flag == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result goes to the head of the queue; requestCode is only logged, not matched. An empty
     * queue just clears the requesting flag. grantResults is read at each index of permissions, so
     * it must be at least as long.
     */
    public static void dispatchResult(final int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        LogUtil.d("PermissionUtil", "onRequestPermissionResult() :: requestCode = " + requestCode);
        RequestBuilder next = null;
        RequestBuilder request = pendingRequests.poll();
        if (request == null) {
            requesting.set(false);
        } else {
            final List<String> grantedPermissions = new ArrayList<>();
            final List<String> deniedPermissions = new ArrayList<>();
            // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give
            // granted [CAMERA] and denied [RECORD_AUDIO]. Any other result code lands in neither
            // list.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                switch (grantResults[i]) {
                    case PackageManager.PERMISSION_GRANTED:
                        grantedPermissions.add(permission);
                        break;
                    case PermissionChecker.PERMISSION_DENIED_APP_OP:
                    case PackageManager.PERMISSION_DENIED:
                        deniedPermissions.add(permission);
                    default:
                        break;
                }
            }
            LogUtil.d("PermissionUtil", "onRequestPermissionResult() :: grantedPermissions = " + grantedPermissions.toString());
            LogUtil.d("PermissionUtil", "onRequestPermissionResult() :: deniedPermissions = " + deniedPermissions.toString());

            // Callbacks run right here when the request wants the main thread or its handler's
            // thread has died. Otherwise they are posted to the thread that called check.
            if (request.mainThread || request.handler.getLooper() == null
                    || !request.handler.getLooper().getThread().isAlive()) {
                notifyCallback(request, grantedPermissions, deniedPermissions, permissions);
            } else {
                final RequestBuilder finalRequest = request;

                request.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallback(finalRequest, grantedPermissions, deniedPermissions, permissions);

                        // Quitting the looper this request prepared ends the Looper.loop call in
                        // checkAndRequest, so that background thread can return from check.
                        Looper runningLooper = Looper.myLooper();
                        if (runningLooper != null && finalRequest.quitLooper) {
                            runningLooper.quit();
                        }
                    }
                });
            }
            // Released before resuming the queue so that next.check() can send its own system
            // request.
            requesting.set(false);
            // Resume the queued requests. A re-run that needs no system dialog, or whose
            // parameters are invalid, removes itself inside check, and the loop moves on to the
            // next one.
            next = pendingRequests.peek();
            while (!pendingRequests.isEmpty()) {
                // Requests whose activity is gone or finishing are dropped, and releaseLooper
                // frees any thread blocked waiting for them.
                if (next == null || next.activity == null || next.activity.isFinishing()) {
                    releaseLooper(pendingRequests.poll());   // Don't need this request anymore
                } else {
                    LogUtil.d("PermissionUtil", "onRequestPermissionResult() :: next: " + Arrays.toString(next.permissions));
                    // Re-running check either answers and removes the request, or sends a new
                    // system request and leaves the request at the head.
                    next.check();
                    // Still queued: a system request is pending for it, wait for its result
                    if (pendingRequests.peek() == next) {
                        break;
                    }
                }
                next = pendingRequests.peek();
            }
        }
    }

    /**
     * @param request Provided callbacks, parameter, etc.
     * @param granted All granted permissions
     * @param denied  All denied permissions
     */
    private static void notifyCallback(RequestBuilder request,
                                List<String> granted, List<String> denied,
                                @NonNull String[] permissions) {
        LogUtil.w("PermissionUtil", "callRequestResultBack()");
        // Both the granted and the denied callback can fire for one result, granted first.
        if (!granted.isEmpty() && request.callback != null) {
            request.callback.onPermissionGranted(request.requestCode, granted, request.callbackArgs);
        }

        if (!denied.isEmpty()) {
            // rationale[i] belongs to denied.get(i). It is true when the system would still show
            // its own prompt for that permission, and false otherwise, for example after the user
            // chose not to be asked again.
            boolean[] rationale = new boolean[denied.size()];
            for (int i = 0; i < denied.size(); i++) {
                boolean prompt = ActivityCompat.shouldShowRequestPermissionRationale(
                        request.activity, denied.get(i));
                rationale[i] = prompt;
            }

            // The dialog is posted to the UI thread, so it may appear after onPermissionDenied has
            // returned.
            if (request.showRationale && !denied.isEmpty()) {
                showDialog(request.activity, denied);
            }
            if (request.callback != null) {
                request.callback.onPermissionDenied(request.requestCode, denied,
                        request.callbackArgs, rationale);
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. The new dialog replaces the one in dialogRef,
     * and the activity is passed because PermissionDialog casts its context to Activity.
     */
    private static void showDialog(final Activity activity, final List<String> deniedPermissions) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogRef = new WeakReference<>(new PermissionDialog(activity, deniedPermissions));
                    dialogRef.get().show();
                }
            });
        }
    }

    /**
     * Used when a request ends without waiting for a system result, so a thread blocked in
     * Looper.loop for it is released.
     */
    private static void removeRequest(RequestBuilder request) {
        pendingRequests.remove(request);
        releaseLooper(request);
    }

    private static void releaseLooper(RequestBuilder request) {
        // Only loopers this request prepared itself are quit; a looper it borrowed belongs to its
        // thread.
        if (request != null && request.quitLooper && request.handler != null) {
            request.handler.getLooper().quit();
        }
    }

    /**
     * Implements every chain step by returning itself, so the interfaces only restrict which call
     * may come next. One instance is one request and is the object placed in the queue.
     */
    public static class RequestBuilder implements PermissionRequest, PermissionRequest.RequestOptions,
            PermissionRequest.PermissionSelector, PermissionRequest.CallbackStep {

        private String[] permissions;
        /**
         * Sent to the system and passed to each callback; no shown step changes it.
         */
        private int requestCode = 42;
        private boolean showRationale = true;
        private PermissionCallback callback;
        private Object[] callbackArgs;
        private Activity activity;

        /**
         * True means callbacks run on the thread that delivers the result. False routes them
         * through handler to the thread that called check.
         */
        private boolean mainThread = true;
        /**
         * True only when checkAndRequest prepared the looper itself, which tells releaseLooper and
         * dispatchResult they may quit it.
         */
        private boolean quitLooper = false;
        private Handler handler;

        private RequestBuilder(Activity context) {
            this.activity = context;
        }

        /**
         * 创建权限请求构建器
         *
         * @param context 上下文
         */
        public static PermissionSelector with(Activity context) {
            return new RequestBuilder(context);
        }

        @Override
        public CallbackStep permissions(String[]... permissionsGroup) {
            this.permissions = concatPermissions(permissionsGroup);
            return this;
        }

        @Override
        public CallbackStep location() {
            // Uses the shared static array itself, as do the other single-group selectors.
            this.permissions = PermissionGroups.locationPermissions;
            return this;
        }

        @Override
        public CallbackStep contacts() {
            this.permissions = PermissionGroups.contactsPermissions;
            return this;
        }

        @Override
        public CallbackStep calendar() {
            this.permissions = PermissionGroups.calendarPermissions;
            return this;
        }

        @Override
        public CallbackStep camera() {
            this.permissions = PermissionGroups.cameraPermissions;
            return this;
        }

        @Override
        public CallbackStep microphone() {
            this.permissions = PermissionGroups.microphonePermissions;
            return this;
        }

        @Override
        public CallbackStep callPhone() {
            this.permissions = PermissionGroups.callPhonePermissions;
            return this;
        }

        @Override
        public CallbackStep storage() {
            this.permissions = PermissionGroups.storagePermissions;
            return this;
        }

        @Override
        public RequestOptions withCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public RequestOptions withArgs(Object... args) {
            this.callbackArgs = args;
            return this;
        }

        @Override
        public PermissionRequest setCallbackOnMain(boolean callOnMainThread) {
            // Only a true argument changes the flag. It becomes true on the main thread and false
            // on any other thread, so a background caller gets callbacks on its own thread. A
            // false argument leaves the default true.
            if (callOnMainThread) {
                mainThread = Looper.getMainLooper() == Looper.myLooper();
            }
            return this;
        }

        @Override
        public void check() {
            LogUtil.d("PermissionUtil", "check() :: permission = " + Arrays.toString(permissions));
            // A missing activity, missing or empty permissions, or a showing dialog that already
            // covers these permissions removes the request from the queue. check then returns
            // without any callback.
            if (activity == null || null == permissions || 0 == permissions.length || isCoveredByDialog()) {
                LogUtil.d("PermissionUtil", "check() params invalid :: permission = " + Arrays.toString(permissions));
                removeRequest(this);
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkBelowM();
            } else {
                checkAndRequest();
            }
        }

        /**
         * True when a showing PHONE, STORAGE or BOOT dialog already covers this request. Example:
         * with a STORAGE dialog on screen, storage() is covered. With a BOOT dialog, a request
         * needs both a storage and the phone-state permission to be covered. Other dialog types
         * never cover.
         */
        private boolean isCoveredByDialog() {
            if (null == dialogRef || null == dialogRef.get() || !dialogRef.get().isShowing()) {
                return false;
            }
            PermissionDialog.PermissionDialogType type = dialogRef.get().getType();
            switch (type) {
                case PHONE:
                    return PermissionGroups.containsAny(permissions, PermissionGroups.phoneStatePermissions);
                case STORAGE:
                    return PermissionGroups.containsAny(permissions, PermissionGroups.storagePermissions);
                case BOOT:
                    return PermissionGroups.containsAny(permissions, PermissionGroups.storagePermissions) &&
                            PermissionGroups.containsAny(permissions, PermissionGroups.phoneStatePermissions);
                default:
                    return false;
            }
        }

        /**
         * 低于M版本：按当前授权状态直接回调
         */
        private void checkBelowM() {
            // Below M this reports the current state without queuing or sending a system request.
            // rationale is passed as null here.
            LogUtil.d("PermissionUtil", "checkForLessThanM() :: permission = " + Arrays.toString(permissions));
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                switch (PermissionChecker.checkSelfPermission(activity, permission)) {
                    case PermissionChecker.PERMISSION_GRANTED:
                        granted.add(permission);
                        break;
                    case PermissionChecker.PERMISSION_DENIED_APP_OP:
                    case PermissionChecker.PERMISSION_DENIED:
                        denied.add(permission);
                    default:
                        break;
                }
            }

            if (!granted.isEmpty() && callback != null) {
                LogUtil.w("PermissionUtil", "checkForLessThanM() :: onPermissionGranted = " + Arrays.toString(permissions));
                callback.onPermissionGranted(requestCode, granted, callbackArgs);
            }

            if (!denied.isEmpty()) {
                if (showRationale) {
                    showDialog(activity, denied);
                }
                if (callback != null) {
                    LogUtil.w("PermissionUtil", "checkForLessThanM() :: onPermissionDenied = " + Arrays.toString(permissions));
                    callback.onPermissionDenied(requestCode, denied, callbackArgs, null);
                }
            }
        }

        /**
         * 真正申请总操作
         */
        private void checkAndRequest() {
            // One ungranted permission is enough to request the whole array.
            boolean shouldRequest = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_DENIED) {
                    shouldRequest = true;
                    break;
                }
            }

            if (shouldRequest) {
                // A request resumed by dispatchResult is already queued, so it is not added twice.
                if (!pendingRequests.contains(this)) {
                    pendingRequests.add(this);
                    LogUtil.d("PermissionUtil", "checkPermission() :: Added to queue = " + Arrays.toString(permissions));
                }
                // If another request holds the flag, nothing is sent and this one waits in the
                // queue.
                requestNow();

                // A background caller needs a handler to receive callbacks. On a thread without a
                // looper, one is prepared and Looper.loop blocks here until dispatchResult or
                // releaseLooper quits it. A thread that already has a looper is reused without
                // blocking.
                if (!mainThread && handler == null) {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                        quitLooper = true;
                        handler = new Handler(Looper.myLooper());
                        Looper.loop();
                    } else {
                        quitLooper = false;
                        handler = new Handler(Looper.myLooper());
                    }
                }
            } else {
                // Everything is already granted, so the request leaves the queue and the callback
                // gets the full permission list.
                removeRequest(this);
                if (callback != null) {
                    LogUtil.i("PermissionUtil", "checkPermission() :: onPermissionGranted() :: " + Arrays.toString(permissions));
                    callback.onPermissionGranted(requestCode, Arrays.asList(permissions), callbackArgs);
                }
            }
        }

        /**
         * 立即发起系统请求
         */
        private void requestNow() {
            // compareAndSet lets only one caller send a system request until dispatchResult clears
            // the flag.
            if (requesting.compareAndSet(false, true)) {
                LogUtil.d("PermissionUtil", "realRequestPermission() :: request now");
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }

        /**
         * Flattens the groups in order and keeps duplicates; for example, the camera and
         * microphone groups give [CAMERA, RECORD_AUDIO].
         */
        private static String[] concatPermissions(String[]... params) {
            List<String> result = new ArrayList<>();
            for (String[] array : params) {
                result.addAll(Arrays.asList(array));
            }
            return result.toArray(new String[result.size()]);
        }
    }
}

/*
 * Starts system screens through intents: the dialer and a direct call, SMS and mail composers, a
 * media viewer, the app details page, a per-app permission editor, and the battery optimization
 * request, plus small checks for file existence, overlay permission and whether any activity can
 * handle an intent. Several launchers check their context and string argument, log through
 * LogUtil.APSE and return quietly when these are missing. Strings that already carry their scheme
 * are used as given, and bare values get the scheme added. No state is kept between calls.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.baidu.hi.utils.overlaypermission.OverlayPermissionManager;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.io.File;
import java.util.List;

public class SystemIntentUtil {

    private static final String TAG = "SystemIntentUtil";

    /**
     * 启动拨号界面
     *
     * @param context     开启界面的上下文
     * @param phoneNumber 号码
     */
    public static void dialNumber(@NonNull final Context context, @NonNull final String phoneNumber) {
        final Intent intent;
        if (context == null) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startTelDial context is null.");
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; a bare 123 becomes tel:123, while tel:123 is used as given.
        if (phoneNumber.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        }
        context.startActivity(intent);
    }

    /**
     * 直接拨号
     *
     * @param context     开启界面的上下文
     * @param phoneNumber 号码
     */
    public static void callNumber(@NonNull final Context context, @NonNull final String phoneNumber) {
        if (context == null || TextUtils.isEmpty(phoneNumber)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startTelCall context or phoneNumber is null.");
            return;
        }

        // The permission request needs an Activity, so any other kind of context makes this call
        // do nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            PermissionRequester.RequestBuilder.with(activity)
                    .callPhone()
                    .withCallback(new PermissionCallback() {
                        @Override
                        public void onPermissionGranted(final int requestCode, final List<String> permissions, final Object[] params) {
                            // Runs on the main thread because of setCallbackOnMain(true), and
                            // ACTION_CALL places the call at once; when permission is denied
                            // nothing happens and no message is shown.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                            context.startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(final int action, final List<String> deniedPermissions,
                                                       final Object[] params, final boolean[] mustShowRationaleFlags) {

                        }
                    })
                    .setCallbackOnMain(true)
                    .check();
        }
    }

    /**
     * 发送短信
     *
     * @param context     开启界面的上下文
     * @param phoneNumber 号码
     * @param draft       草稿内容
     */
    public static void sendSms(@NonNull final Context context, @Nullable String phoneNumber, @Nullable String draft) {
        final Intent intent;
        if (context == null) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startSendSms context is null.");
            return;
        }

        // With no number, ACTION_VIEW on a bare smsto: URI opens messaging without a recipient;
        // with a number, ACTION_SENDTO targets that recipient, adding the smsto: prefix when it is
        // absent.
        if (TextUtils.isEmpty(phoneNumber)) {
            final Uri smsUri = Uri.parse("smsto:");
            intent = new Intent(Intent.ACTION_VIEW, smsUri);
        } else {
            if (phoneNumber.startsWith("smsto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(phoneNumber));
            } else {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            }
        }

        // A null draft becomes an empty body, so the sms_body extra is always present.
        intent.putExtra("sms_body", (draft == null) ? "" : draft);
        context.startActivity(intent);
    }

    /**
     * 发送邮件
     *
     * @param context 开启界面的上下文
     * @param mailTo  邮箱地址
     */
    public static void sendMailTo(@NonNull final Context context, @NonNull final String mailTo) {
        final Intent intent;
        if (context == null) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startSendMail context is null.");
            return;
        }
        // The mailto: scheme is added only when the address does not already start with it.
        if (mailTo.startsWith("mailto:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailTo));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + mailTo));
        }
        context.startActivity(intent);
    }

    /**
     * 启动指定邮箱收件客户端，并添加邮件标题和内容
     *
     * @param context 开启界面的上下文
     * @param title   标题
     * @param content 内容
     */
    public static void sendMailWithContent(@NonNull final Context context, @NonNull final String title,
                                           @NonNull final String content) {
        final Intent intent;
        if (context == null) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startSendMail context is null.");
            return;
        }

        // ACTION_SENDTO with a bare mailto: URI narrows the choice to mail apps; no recipient is
        // set, so the user fills it in, while subject and body travel as EXTRA_SUBJECT and
        // EXTRA_TEXT.
        intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        // 设置邮件标题
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // 设置邮件内容
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(intent);
    }

    /**
     * 根据文件类型请求对应的播放器视图
     *
     * @param context   开启界面的上下文
     * @param fileType  文件mime
     * @param filePath  文件path
     */
    public static void playMedia(@NonNull final Context context, @NonNull final String filePath, @NonNull final String fileType) {
        // The file is checked before the context, so a missing file logs and returns even when the
        // context is null.
        if (!isFileExisted(filePath)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startPlayMedia filePath is not exist.");
            return;
        }

        if (context == null || TextUtils.isEmpty(fileType)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::startPlayMedia context or fileType is null.");
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // 增加读权限
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The content URI comes from the FileProvider whose authority is the package name plus
        // .fileprovider, which must match a provider the app declares; getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(filePath)), fileType);
        context.startActivity(intent);
    }

    /**
     * 应用设置界面
     *
     * @param context     开启界面的上下文
     * @param packageName 包名
     */
    public static void gotoAppDetails(@NonNull final Context context, @NonNull final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::gotoAppDetails context or packageName is null.");
            return;
        }

        // uri =>  which data to open
        final Uri uri = Uri.parse("package:" + packageName);
        // intent => what action
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        // NEW_TASK lets this start from a context that is not an Activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 权限设置界面
     * 小米系统 (MIUI) 跳转权限编辑界面，其他系统或失败时跳应用详情
     *
     * @param context     开启界面的上下文
     * @param packageName 包名  (未做特殊系统处理的传入报名无效，会改跳详情)
     */
    public static void gotoPermissionSettings(@NonNull final Context context, @NonNull final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::gotoAppDetails context or packageName is null.");
            return;
        }

        // The ROM version name picks the target: V6 and V7 open AppPermissionsEditorActivity, V8
        // through V10 open PermissionsEditorActivity, and any other value, including null, opens
        // the app details page.
        String rom = MiuiUtil.getMiuiVersionName();
        android.content.Intent localIntent = new android.content.Intent();
        if ("V6".equals(rom) || "V7".equals(rom)) {
            //小米6.0以及7.0的权限设置界面
            try {
                localIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                // The extra carries this app's own package name from the context rather than the
                // packageName argument, which is used only for the fallback.
                localIntent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(localIntent);
            } catch (Exception e) {
                gotoAppDetails(context, packageName);
            }
        }
        //小米8.0、9.0以及10.0的权限设置界面
        else if ("V8".equals(rom) || "V9".equals(rom) || "V10".equals(rom)) {
            try {
                localIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
                localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(localIntent);
            } catch (Exception e) {
                gotoAppDetails(context, packageName);
            }
        } else {
            gotoAppDetails(context, packageName);
        }
    }

    /**
     * 申请忽略电池优化界面
     *
     * @param context     开启界面的上下文
     * @param packageName 包名
     */
    public static void requestIgnoreBatteryOptimization(@NonNull final Context context, @NonNull final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::gotoRequestIgnoreBatteryOptimization context or packageName is null.");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // An intent holds one action, so ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is the one
        // sent, asking about the package named in the data URI.
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The context must be an Activity because it is cast for startActivityForResult; the
        // user's answer reaches that Activity's onActivityResult with request code 10001.
        intent.setData(Uri.parse("package:" + packageName));
        ((Activity) context).startActivityForResult(intent, 10001);
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件path
     * @return 是否存在
     */
    public static boolean isFileExisted(String filePath) {
        // Null and empty paths are logged and count as missing.
        if (TextUtils.isEmpty(filePath)) {
            LogUtil.APSE(TAG, "SystemIntentUtil::isFileExisted filePath is null.");
            return false;
        }
        return new File(filePath).exists();
    }

    /**
     * 返回应用是否允许在其他应用上层显示
     * @param context 上下文
     * @return {@link OverlayPermissionManager.OverlayPermissionResult} 结果
     */
    @OverlayPermissionManager.OverlayPermissionResult
    public static int getOverlayPermissionState(@NonNull Context context) {
        // Delegates to OverlayPermissionManager; the int returned is one of its
        // OverlayPermissionResult values.
        return OverlayPermissionManager.getOverlayPermissionResult(context);
    }

    /**
     * 是否有界面能处理 intent
     */
    public static boolean isIntentAvailable(@NonNull Context context, @NonNull Intent intent) {
        // True when at least one activity resolves the intent with no query flags, so callers can
        // test it before calling startActivity.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}

/*
 * Shows an explanatory dialog after permissions are denied. Its message and layout depend on a
 * type chosen from the denied permissions, and by default its confirm button opens this app's
 * system settings page. The constructors and setters only store fields; onCreate reads them once
 * when the dialog is first created, so setters must be called before show. onCreate runs
 * initViews, bindData and initListener in that order, and a later step can override what an
 * earlier one set.
 */
package com.baidu.hi.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.support.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MiuiUtil;
import com.baidu.hi.utils.SystemIntentUtil;

import java.util.List;

public class PermissionDialog extends AlertDialog {
    /**
     * Kinds of explanation the dialog can show. The list constructor picks one, the public
     * constructor uses CLEAR_SDCard, and updateMessage chooses the text from it. Each constant
     * carries a fixed number, from CLEAR_SDCard 0 to CALL_LOG 10, returned by getValue.
     */
    enum PermissionDialogType {
        CLEAR_SDCard(0),
        CAMERA(1),
        CALENDAR(2),
        CONTACTS(3),
        LOCATION(4),
        MICROPHONE(5),
        PHONE(6),
        SMS(7),
        STORAGE(8),
        BOOT(9),
        CALL_LOG(10);

        private PermissionDialogType(int num) {
            this.typeNum = num;
        }

        private int typeNum;

        public int getValue() {
            return typeNum;
        }
    }

    private TextView nameView, titleView, msgView;
    private ImageView iconView;
    private Button nextButton, confirmButton;
    private String titleText, msg, permissionName;
    private int iconRes;
    private View.OnClickListener onClickListener;
    private String buttonText;
    /**
     * Starts true. initViews forces it to false for the storage, clear-storage, phone and boot
     * types, overriding setDismissible, and initListener then applies it to back-press and
     * outside-touch cancelling.
     */
    private boolean dismissible = true;
    private PermissionDialogType type;

    /**
     * Builds a free-form dialog of type CLEAR_SDCard whose message comes from setMsg. It sets no
     * click listener, so the confirm button does nothing unless setOnClickListener is called.
     */
    public PermissionDialog(Context context) {
        super(context);
        type = PermissionDialogType.CLEAR_SDCard;
    }

    /**
     * Picks the type from the first group that matches, in this order: storage (BOOT if phone
     * state is also present, else STORAGE), camera, location, calendar, microphone, contacts, call
     * or phone state (PHONE), call log. For example, [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE]
     * gives BOOT and [CAMERA, RECORD_AUDIO] gives CAMERA. If nothing matches, type stays null. The
     * context must be an Activity because it is cast for the settings listener.
     */
    PermissionDialog(Context context, List<String> permissions) {
        super(context);
        if (PermissionGroups.containsAny(permissions, PermissionGroups.storagePermissions)) {
            if (PermissionGroups.containsAny(permissions, PermissionGroups.phoneStatePermissions)) {
                this.type = PermissionDialogType.BOOT;
            } else {
                this.type = PermissionDialogType.STORAGE;
            }
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.cameraPermissions)) {
            this.type = PermissionDialogType.CAMERA;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.locationPermissions)) {
            this.type = PermissionDialogType.LOCATION;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.calendarPermissions)) {
            this.type = PermissionDialogType.CALENDAR;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.microphonePermissions)) {
            this.type = PermissionDialogType.MICROPHONE;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.contactsPermissions)) {
            this.type = PermissionDialogType.CONTACTS;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.callPhonePermissions) ||
                PermissionGroups.containsAny(permissions, PermissionGroups.phoneStatePermissions)) {
            this.type = PermissionDialogType.PHONE;
        } else if (PermissionGroups.containsAny(permissions, PermissionGroups.callLogPermissions)) {
            this.type = PermissionDialogType.CALL_LOG;
        }
        this.onClickListener = createOpenSettingsListener((Activity) context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_permission_dialog);
        initViews();
        bindData();
        initListener();
    }

    private void initViews() {
        titleView = (TextView) this.findViewById(R.id.title);
        msgView = (TextView) this.findViewById(R.id.msg);
        iconView = (ImageView) this.findViewById(R.id.permission_icon);
        nameView = (TextView) this.findViewById(R.id.permission_name);
        nextButton = (Button) this.findViewById(R.id.next_button);
        confirmButton = (Button) this.findViewById(R.id.next_button2);
        // Storage-style types show the permission icon row and phone-style types hide it. Both get
        // a single open-settings button and cannot be cancelled by back or outside touch. Other
        // types keep the layout's defaults.
        if (type == PermissionDialogType.CLEAR_SDCard || type == PermissionDialogType.STORAGE) {
            this.findViewById(R.id.permission_icon_layout).setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.permission_check_open);
            nextButton.setVisibility(View.GONE);
            dismissible = false;
        } else if (type == PermissionDialogType.PHONE || type == PermissionDialogType.BOOT) {
            this.findViewById(R.id.permission_icon_layout).setVisibility(View.GONE);
            confirmButton.setText(R.string.permission_check_open);
            nextButton.setVisibility(View.GONE);
            dismissible = false;
        }
    }

    private void bindData() {
        if (titleView != null && !TextUtils.isEmpty(titleText))
            titleView.setText(titleText);
        // type is null when the list constructor matched no group, and then the message keeps the
        // layout's text.
        if (msgView != null && type != null)
            updateMessage();
        if (nameView != null && !TextUtils.isEmpty(permissionName))
            nameView.setText(permissionName);
        // Zero means no icon was set through setPermissionInfo.
        if (iconView != null && iconRes > 0)
            iconView.setImageResource(iconRes);
    }

    private void initListener() {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(onClickListener);
            // Runs after initViews, so a custom buttonText replaces the open-settings label set
            // there.
            if (!TextUtils.isEmpty(buttonText))
                confirmButton.setText(buttonText);
        }
        if (nextButton != null) {
            // The secondary button only closes the dialog; it is hidden for the storage and
            // phone-style types.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionDialog.this.dismiss();
                }
            });
        }
        // Applied last so the value forced in initViews takes effect.
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    private void updateMessage() {
        Context context = getContext();
        // The app's label resource fills the placeholders of every tip string: PHONE passes it
        // three times, STORAGE and BOOT twice, and the others once.
        final String appName = context.getString(context.getApplicationInfo().labelRes);
        switch (this.type) {
            case LOCATION:
                msgView.setText(context.getString(R.string.permission_location_tips, appName));
                break;
            case CAMERA:
                msgView.setText(context.getString(R.string.permission_camera_tips, appName));
                break;
            case CALENDAR:
                msgView.setText(context.getString(R.string.permission_calendar_tips, appName));
                break;
            case CONTACTS:
                msgView.setText(context.getString(R.string.permission_contact_tips, appName));
                break;
            case MICROPHONE:
                msgView.setText(context.getString(R.string.permission_microphone_tips, appName));
                break;
            // Only this type uses the caller's text from setMsg instead of a resource string.
            case CLEAR_SDCard:
                msgView.setText(msg);
                break;
            case PHONE:
                msgView.setText(context.getString(R.string.permission_phone_tips, appName, appName, appName));
                break;
            case STORAGE:
                msgView.setText(context.getString(R.string.permission_storage_tips, appName, appName));
                break;
            case BOOT:
                msgView.setText(context.getString(R.string.permission_boot_tips, appName, appName));
                break;
            case CALL_LOG:
                msgView.setText(context.getString(R.string.permission_call_log,appName));
                break;
        }
    }

    public void setTitle(String title) {
        this.titleText = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPermissionInfo(int iconRes, String permissionName) {
        this.iconRes = iconRes;
        this.permissionName = permissionName;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public PermissionDialogType getType() {
        return type;
    }

    /**
     * Dismisses the dialog, then opens the permission editor on MIUI or the app details screen
     * elsewhere, both for this app's package. If no activity handles the intent, the user sees a
     * short toast and the error is logged instead of being thrown.
     */
    private View.OnClickListener createOpenSettingsListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                try {
                    if (MiuiUtil.isMIUI()) {
                        SystemIntentUtil.gotoPermissionSettings(activity, activity.getPackageName());
                    } else {
                        SystemIntentUtil.gotoAppDetails(activity, activity.getPackageName());
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, activity.getString(R.string.permission_check_failure), Toast.LENGTH_SHORT).show();
                    LogUtil.e("PermissionUtil", "open app detail failure. ", e);
                }
            }
        };
    }
}

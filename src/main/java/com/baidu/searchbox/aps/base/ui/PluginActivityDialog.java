/*
 * Shows a full-screen dialog as a translucent Activity whose content comes from a DialogBuilder.
 * showDialog runs on the UI thread: it registers the builder in a static map under an id taken
 * from the Intent's hash code, then starts the activity with that id and a night-mode flag as
 * extras. onCreate removes the builder from the map, binds the views, applies the builder's fields
 * and then the theme. Each button click runs the onButtonClicked hook, then the builder's
 * listener, then dismiss. onDestroy drops the builder's listeners and custom view.
 */
package com.baidu.searchbox.aps.base.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

import java.util.HashMap;

/**
 * 插件中需要使用全屏弹dialog的时候，使用{@link PluginActivityDialog}
 */
public class PluginActivityDialog extends Activity implements DialogInterface {

    /**
     * Holds dialog content and listeners in memory; the started activity reads them directly
     * through the static map, not through the Intent.
     */
    public static class DialogBuilder {
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private String title, message, positiveText, checkText, negativeText;
        private Drawable icon;
        private boolean cancelable = true;
        private View customView;
        private CompoundButton.OnCheckedChangeListener checkListener;
        private Class<? extends Activity> activityClass;
        /**
         * Application context used only by the resource-id setters to resolve strings at the time
         * they are called.
         */
        private Context context = PluginManager.getAppContext();
        private Bundle extras;
        /**
         * Only a positive value overrides the message scroll view's height in initViews, so the
         * default -1 keeps the layout's own height.
         */
        private int messageHeight = -1;
        /**
         * applyBuilder passes this value to the positive button's setTextColor when it is not 0; it
         * stays 0 unless setGravity is called.
         */
        private int gravity;

        /**
         * Shared across all builders and guarded by synchronizing on the map itself, since
         * register runs on the UI thread and callers may run elsewhere.
         */
        private static HashMap<String, DialogBuilder> pendingBuilders = new HashMap<String, DialogBuilder>();

        static void register(String id, DialogBuilder builder) {
            // An empty id or null builder is ignored silently.
            if (TextUtils.isEmpty(id) || builder == null) {
                return;
            }
            synchronized (pendingBuilders) {
                pendingBuilders.put(id, builder);
            }
        }

        static DialogBuilder take(String id) {
            DialogBuilder builder = null;
            if (!TextUtils.isEmpty(id)) {
                synchronized (pendingBuilders) {
                    // remove rather than get, so each id can be taken once. A second take for the
                    // same id returns null, and the activity then finishes at once.
                    builder = pendingBuilders.remove(id);
                }
            }
            return builder;
        }

        public DialogBuilder() {
            // Defaults to PluginActivityDialog itself. A subclass can be passed to the other
            // constructor to reuse this handoff with its own layout logic.
            this(PluginActivityDialog.class);
        }

        public DialogBuilder(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setTitle(int titleId) {
            return setTitle(context.getString(titleId));
        }

        /**
         * 设置正向按钮及监听器
         * 
         * @param positiveText 按钮文案
         * @param positiveListener 点击监听器设置为空表示点击后dialog消失
         * @return DialogBuilder
         */
        public DialogBuilder setPositiveButton(String positiveText, OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * 设置正向按钮及监听器
         * 
         * @param positiveTextResId 按钮文案资源ID(索引到string资源)
         * @param positiveListener 点击监听器设置为空表示点击后dialog消失
         * @return DialogBuilder
         */
        public DialogBuilder setPositiveButton(int positiveTextResId, OnClickListener positiveListener) {
            return setPositiveButton(context.getString(positiveTextResId), positiveListener);
        }

        public DialogBuilder setCheckBox(int textId,CompoundButton.OnCheckedChangeListener listener){
            checkText = context.getString(textId);
            checkListener = listener;
            return this;
        }
        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener l) {
            this.dismissListener = l;
            return this;
        }

        /**
         * Called from the activity's reset on destroy, so the builder stops referring to
         * listeners, the custom view and the icon once the dialog is gone.
         */
        void clearListeners() {
            this.positiveListener = null;
            this.negativeListener = null;
            this.cancelListener = null;
            this.dismissListener = null;
            this.customView = null;
            this.icon = null;
        }

        /**
         * 显示Dialog 此处封装了启动Activity的标准方式
         * 
         * @param context 创建dialog的上下文,此处不能为null
         */
        public void show(Context context) {
            showDialog(context, false);
        }

        public void showDialog(final Context context, final boolean isNightMode) {
            // Everything below, including registration and startActivity, runs on the UI thread,
            // so show may be called from any thread.
            CommonUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Guards against a null class passed to the constructor by falling back to the
                    // default activity.
                    if (activityClass == null) {
                        activityClass = PluginActivityDialog.class;
                    }
                    Intent i = new Intent(context, activityClass);
                    i.putExtra(EXTRA_NIGHT_MODE, isNightMode);
                    // The id is only a lookup key into pendingBuilders. It is valid for as long as
                    // the entry stays in the map.
                    final String builderId = String.valueOf(i.hashCode());
                    i.putExtra(EXTRA_BUILDER, builderId);
                    if (extras != null) {
                        // Extras are merged after the night-mode and builder entries, so a
                        // subclass activity can read further values from its Intent.
                        i.putExtras(extras);
                    }
                    register(builderId, PluginActivityDialog.DialogBuilder.this);
                    Context c = context;
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK. A null context is also replaced here by the
                    // application context.
                    if (c == null || !(c instanceof Activity)) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c = PluginManager.getAppContext();
                    }
                    Log.d(TAG, "BoxActivityDialog context=" + c + ", intent=" + i);
                    // Launch failures are swallowed. They are logged only in debug builds, so the
                    // caller gets no signal that the dialog did not appear.
                    try {
                        c.startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        if (BaseConfiger.isDebug()) {

                            Log.e(TAG, "ActivityNotFoundException " + i);
                        }
                    } catch (SecurityException ex) {
                        if (BaseConfiger.isDebug())
                            Log.e(TAG,
                                    "Launcher does not have the permission to launch " + i +
                                            ". Make sure to create a MAIN intent-filter for the corresponding activity or use the exported attribute for this activity.",
                                    ex);
                    }
                }
            });
        }

        /**
         * 设置反向按钮及监听器
         * 
         * @param negativeText 按钮文案
         * @param negativeListener 点击监听器设置为空表示点击后dialog消失
         * @return DialogBuilder
         */
        public DialogBuilder setNegativeButton(String negativeText, OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * 设置反向按钮及监听器
         * 
         * @param negativeTextResId 按钮文案资源ID(索引到string资源)
         * @param negativeListener 点击监听器设置为空表示点击后dialog消失
         * @return DialogBuilder
         */
        public DialogBuilder setNegativeButton(int negativeTextResId, OnClickListener negativeListener) {
            return setNegativeButton(context.getString(negativeTextResId), negativeListener);
        }

        /**
         * message内容
         * 
         * @param messageResId 内容文案资源ID(索引到string资源)
         * @return DialogBuilder
         */
        public DialogBuilder setMessage(int messageResId) {
            return setMessage(context.getString(messageResId));
        }

        /**
         * message内容
         * 
         * @param message 内容文案
         * @return DialogBuilder
         */
        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * @param gravity 正向按钮的文字颜色
         */
        public DialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

    }

    private static final String TAG = "PluginActivityDialog";
    private static final String EXTRA_NIGHT_MODE = "APS_ACTIVITY_DIALOG_NIGHT_MODE";
    private static final String EXTRA_BUILDER = "APS_ACTIVITY_DIALOG_FOR_BUILDER";

    private TextView titleView, messageView, positiveButton, negativeButton, neutralButton, checkTextView;
    private ImageView iconView;
    private FrameLayout customContent;
    private LinearLayout buttonPanel, checkLayout;
    private DialogBuilder builder;
    private CheckBox checkBox;
    private RelativeLayout alertDialogRoot;
    private PluginScrollView messageScrollView;
    private LinearLayout messageContent;
    private int buttonsHeight;
    private View divider4, divider2, divider3;

    /**
     * Runs on destroy. It releases the builder and empties the custom container, so neither
     * outlives the activity.
     */
    private void reset() {
        if (builder != null) {
            builder.clearListeners();
            builder = null;
        }
        setCustomView(null);
    }

    /**
     * Shared by dismiss and onBackPressed. cancel does not call it, so a cancel reports only to
     * the cancel listener.
     */
    protected void dispatchDismiss() {
        if (builder != null) {
            DialogInterface.OnDismissListener l = builder.dismissListener;
            if (l != null) {
                l.onDismiss(PluginActivityDialog.this);
            }
        }
    }

    /**
     * Hook for subclasses. It runs before the builder's listener and before dismiss, receiving
     * BUTTON1 or BUTTON2.
     */
    protected void onButtonClicked(int which) {
    }

    protected void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        // A null icon hides the image view entirely rather than leaving empty space.
        iconView.setVisibility((null != icon ? View.VISIBLE : View.GONE));
    }

    protected void setCustomView(View customView) {
        // The null check on customContent lets reset run even if initViews never ran, for example
        // when onCreate finished early without a builder.
        if (customContent != null) {
            customContent.removeAllViews();
            if (customView != null) {
                customContent.addView(customView);
                // A custom view replaces the message area. The button panel is re-anchored below
                // the custom panel at the fixed button height. applyBuilder calls this after
                // setMessage, so this anchor wins over the one setMessage sets.
                messageContent.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        buttonsHeight);
                params.addRule(RelativeLayout.BELOW,
                        ResourceUtils.getHostIdId("aps_base_dialog_custom_panel"));
                buttonPanel.setLayoutParams(params);
            }
        }
    }

    protected void setCheckBox(CompoundButton.OnCheckedChangeListener checkListener, String checkText) {
        // The check row appears only when both a listener and non-empty text are given. Either one
        // alone hides it.
        if (null != checkListener && !TextUtils.isEmpty(checkText)) {
            checkLayout.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(checkListener);
            checkTextView.setText(checkText);
        } else {
            checkLayout.setVisibility(View.GONE);
        }
    }

    protected void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void cancel() {
        if (builder != null) {
            DialogInterface.OnCancelListener l = builder.cancelListener;
            if (l != null) {
                l.onCancel(PluginActivityDialog.this);
            }
        }
        // Finishes without calling dispatchDismiss, unlike dismiss and onBackPressed.
        finish();
    }

    protected void applyNightMode(boolean nightMode) {
        // Must run after applyBuilder, because the single-button background depends on which
        // buttons applyBuilder left visible.
        Resources r = getResources();
        if (nightMode) {
            int nightText = r.getColor(ResourceUtils
                    .getHostColorId("aps_base_dialog_night_text"));
            titleView.setTextColor(nightText);
            messageView.setTextColor(nightText);
            int nightLine = r.getColor(ResourceUtils
                    .getHostColorId("aps_base_dialog_gray_line"));
            divider2.setBackgroundColor(nightLine);
            divider3.setBackgroundColor(nightLine);
            divider4.setBackgroundColor(nightLine);
            alertDialogRoot.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_dialog__bg_black"));
            positiveButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_night_bg_right_selector"));
            negativeButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_night_bg_left_selector"));
            neutralButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_night_bg_selector"));
            // With exactly one visible button, it gets the selector rounded on both sides instead
            // of a one-sided one.
            TextView singleVisibleBtn = getSingleVisibleButton();
            if (singleVisibleBtn != null) {
                singleVisibleBtn.setBackground(ResourceUtils
                        .getHostDrawable("aps_base_alertdialog_button_night_bg_all_selector"));
            }
        } else {
            r.getColor(ResourceUtils
                    .getHostColorId("aps_base_dialog_title_text_color"));
            r.getColor(ResourceUtils
                    .getHostColorId("aps_base_dialog_message_text_color"));
            r.getColor(ResourceUtils
                    .getHostColorId("aps_base_dialog_gray"));
            positiveButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_day_bg_right_selector"));
            negativeButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_day_bg_left_selector"));
            neutralButton.setBackground(ResourceUtils
                    .getHostDrawable("aps_base_alertdialog_button_day_bg_selector"));
            TextView singleVisibleBtn = getSingleVisibleButton();
            if (singleVisibleBtn != null) {
                singleVisibleBtn.setBackground(ResourceUtils
                        .getHostDrawable("aps_base_alertdialog_button_day_bg_all_selector"));
            }
        }
    }

    protected void initViews() {
        // Every view id, color and drawable is looked up by name through ResourceUtils from the
        // host's resources rather than through generated R fields.
        titleView = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_title"));
        titleView.setTextColor(ResourceUtils.getHostColor("aps_base_alert_dialog_title_txt_color"));
        messageView = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_message"));
        messageView.setTextColor(ResourceUtils.getHostColor("aps_base_alert_dialog_content_txt_color"));
        messageContent = (LinearLayout)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_message_content"));
        checkLayout = (LinearLayout)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_check_llt"));
        checkBox = (CheckBox)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_check_rdb"));
        checkTextView = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_check_txt"));
        positiveButton = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_positive_button"));
        positiveButton.setBackground(ResourceUtils.getHostDrawable("aps_base_alertdialog_button_day_bg_right_selector"));
        positiveButton.setTextColor(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
        negativeButton = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_negative_button"));
        negativeButton.setBackground(ResourceUtils.getHostDrawable("aps_base_alertdialog_button_day_bg_left_selector"));
        negativeButton.setTextColor(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_neg_txt_color"));
        neutralButton = (TextView)findViewById(ResourceUtils.getHostIdId("aps_base_neutral_button"));
        neutralButton.setBackground(ResourceUtils.getHostDrawable("aps_base_alertdialog_button_day_bg_selector"));
        neutralButton.setTextColor(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_neu_txt_color"));
        divider3 = findViewById(ResourceUtils.getHostIdId("aps_base_divider3"));
        divider3.setBackgroundColor(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_divider_bg"));
        divider4 = findViewById(ResourceUtils.getHostIdId("aps_base_divider4"));
        divider4.setBackgroundColor(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_divider_bg"));
        customContent = (FrameLayout)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_custom_content"));
        iconView = (ImageView)findViewById(ResourceUtils.getHostIdId("aps_base_dialog_icon"));
        alertDialogRoot = (RelativeLayout)findViewById(ResourceUtils.getHostIdId("aps_base_searchbox_alert_dialog"));
        alertDialogRoot.setBackground(ResourceUtils.getHostDrawable("aps_base_dialog_bg_white"));
        divider2 = findViewById(ResourceUtils.getHostIdId("aps_base_divider2"));
        divider2.setBackgroundColor(ResourceUtils.getHostColor("aps_base_alert_dialog_content_divider_bg"));
        messageScrollView = (PluginScrollView)findViewById(ResourceUtils.getHostIdId("aps_base_message_scrollview"));
        buttonPanel = (LinearLayout)findViewById(ResourceUtils.getHostIdId("aps_base_btn_panel"));
        // Stored for setMessage and setCustomView, which rebuild the button panel's layout params
        // with this height.
        buttonsHeight = getResources().getDimensionPixelSize(ResourceUtils.getHostDimenId("aps_base_dialog_btns_height"));
        //这里处理些外部需要对alert做调整的初始化
        if(builder.messageHeight > 0)
            messageScrollView.getLayoutParams().height = builder.messageHeight;
    }

    protected void setPositiveButtonTextColor(int gravity) {
        // Receives the builder's gravity value and applies it as a text color, overriding the
        // color set in initViews.
        positiveButton.setTextColor(gravity);
    }

    protected void setMessage(String message) {
        messageView.setText(message);
        // An empty or null message collapses the message area. The button panel is always anchored
        // below the content layout here, whether or not a message is shown.
        messageContent.setVisibility(!TextUtils.isEmpty(message) ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                buttonsHeight);
        params.addRule(RelativeLayout.BELOW,
                ResourceUtils.getHostIdId("aps_base_dialog_content_llt"));
        buttonPanel.setLayoutParams(params);
    }

    protected void setPositiveButtonEnabled(boolean cancelable) {
        // Enabled state follows the builder's cancelable flag, so cancelable false makes the
        // positive button unclickable.
        positiveButton.setEnabled(cancelable);
    }

    /**
     * 将Builder中设置的数据应用到界面上
     */
    protected void applyBuilder() {
        if (builder != null) {
            final DialogBuilder b = builder;
            // Order matters: setMessage before setCustomView, so a custom view's layout anchor
            // replaces the message one. Positive before negative, so the negative call settles
            // divider3 using the positive button's final visibility.
            setTitle(b.title);
            setIcon(b.icon);
            setMessage(b.message);
            setCustomView(b.customView);
            setCheckBox(b.checkListener, b.checkText);
            setPositiveButtonEnabled(b.cancelable);
            // 0 means no override, so a text color whose int value is 0 cannot be applied this
            // way.
            if (b.gravity != 0) {
                setPositiveButtonTextColor(b.gravity);
            }
            setPositiveButton(b.positiveText);
            setNegativeButton(b.negativeText);
        }
    }

    protected void setPositiveButton(String text) {
        positiveButton.setText(text);
        // The click listener is installed even when the button is hidden, so it is ready if the
        // text is later set again.
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonClicked(BUTTON1);
                if (builder != null && builder.positiveListener != null) {
                    builder.positiveListener.onClick(PluginActivityDialog.this, BUTTON1);
                }

                dismiss();
            }
        });
        // divider3 shows only when both buttons are visible. Example: positive "OK" and negative
        // "" gives a visible positive button; the later negative call hides its button, sees
        // positive visible, and sets divider3 GONE.
        if (TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(View.GONE);
            if (negativeButton.getVisibility() == View.VISIBLE) {
                divider3.setVisibility(View.GONE);
            }
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            if (negativeButton.getVisibility() == View.VISIBLE) {
                divider3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @return 只有一个按钮可见时返回该按钮，否则返回null
     */
    public TextView getSingleVisibleButton() {

        // Example: positive visible, negative GONE, neutral visible gives visibleCount 2, so the
        // method returns null. Null button fields count as not visible.
        TextView singleVisibleTv = null;
        int visibleCount = 0;
        if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE) {
            visibleCount++;
            singleVisibleTv = positiveButton;
        }
        if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE) {
            visibleCount++;
            singleVisibleTv = negativeButton;
        }
        if (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE) {
            visibleCount++;
            singleVisibleTv = neutralButton;
        }
        return visibleCount == 1 ? singleVisibleTv : null;
    }

    protected void setNegativeButton(String text) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PluginActivityDialog.this.onButtonClicked(BUTTON2);
                if (builder != null && builder.negativeListener != null) {
                    builder.negativeListener.onClick(PluginActivityDialog.this, BUTTON2);
                }

                dismiss();
            }
        });
        // Mirrors setPositiveButton. Whichever of the two is called last decides divider3 from the
        // other button's current visibility.
        if (TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(View.GONE);
            if (positiveButton.getVisibility() == View.VISIBLE) {
                divider3.setVisibility(View.GONE);
            }
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            if (positiveButton.getVisibility() == View.VISIBLE) {
                divider3.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void dismiss() {
        // The dismiss listener runs before finish, while the activity is still valid to pass to
        // it.
        dispatchDismiss();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the transition animation on close. The same call
        // in onAttachedToWindow and onNewIntent does this for opening and reuse.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back reports as a dismiss, not a cancel, before the default handling finishes the
        // activity.
        dispatchDismiss();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Transparent window background so only the dialog layout is drawn over the previous
        // screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //关掉系统的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getHostLayoutId("aps_base_alert_dialog"));

        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);

        Intent intent = getIntent();
        builder = DialogBuilder
                .take(intent.getStringExtra(EXTRA_BUILDER));
        // Happens when the activity is recreated, or started twice for one id, because take
        // already removed the entry. Finishing skips initViews, which would dereference the null
        // builder.
        if (builder == null) {
            // 取不到对应的Builder时直接关闭
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "The builder for dialog activity can NOT be null.");
            }
            finish();
        } else {
            boolean isNight = intent.getBooleanExtra(EXTRA_NIGHT_MODE,
                    false);
            initViews();
            applyBuilder();
            applyNightMode(isNight);
        }
    }

    @Override
    protected void onDestroy() {
        reset();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
    }

}

package com.baidu.searchbox.aps.center.ui.center;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

/**
 * A row of the plugin center's list: icon, title, a progress bar while downloading, and a state
 * button. Tapping the row calls the enter listener; tapping the state button calls the open
 * listener in OPEN, the install listener in INSTALL (the enter listener when there is none), and
 * the enter listener in every other state.
 */
public class PluginCenterListItemView extends LinearLayout {

    /** What the row's state button shows. */
    public enum State {
        NET,
        INSTALL,
        UPDATE,
        OPEN,
        ENTER,
        DOWNLOADING,
        PAUSE,
        INSTALLING
    }

    private final String mPackageName;

    private PluginGroup mGroup;

    private ImageView mIconView;
    private TextView mTitleView;
    private ProgressBar mProgressBar;
    private TextView mStateView;

    private State mState = State.NET;

    private View.OnClickListener mEnterClickListener;
    private View.OnClickListener mOpenClickListener;
    private View.OnClickListener mInstallClickListener;

    public PluginCenterListItemView(Context context, String packageName) {
        super(context);
        mPackageName = packageName;
    }

    /**
     * Builds the row's child views; called once, right after construction.
     */
    public void init() {
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mIconView = new ImageView(context);
        int stubId = ResourceUtils.getHostDrawableId("aps_center_icon_stub");
        if (stubId != 0) {
            mIconView.setImageResource(stubId);
        }
        addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        middle.addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setVisibility(View.GONE);
        middle.addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(middle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mStateView = new TextView(context);
        mStateView.setGravity(Gravity.CENTER);
        addView(mStateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEnterClickListener != null) {
                    mEnterClickListener.onClick(v);
                }
            }
        });
        mStateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View.OnClickListener listener = mEnterClickListener;
                if (mState == State.OPEN && mOpenClickListener != null) {
                    listener = mOpenClickListener;
                } else if (mState == State.INSTALL && mInstallClickListener != null) {
                    listener = mInstallClickListener;
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        setState(mState);
    }

    public PluginGroup getGroup() {
        return mGroup;
    }

    /** The plugin group the row shows; null for host-supplied extra items. */
    public void setGroup(PluginGroup group) {
        mGroup = group;
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setIcon(Drawable icon) {
        if (mIconView != null && icon != null) {
            mIconView.setImageDrawable(icon);
        }
    }

    /** Swaps in an icon that was fetched after the row was built. */
    public void updateIcon(Drawable icon) {
        setIcon(icon);
    }

    /** Installed rows and uninstalled rows use their own title colours. */
    public void setColor(boolean isInstalled) {
        if (mTitleView != null) {
            mTitleView.setTextColor(ResourceUtils.getHostColor(isInstalled
                    ? "aps_center_plugin_installed_text_color" : "aps_center_plugin_uninstalled_text_color"));
        }
    }

    public void setEnterClickListener(View.OnClickListener listener) {
        mEnterClickListener = listener;
    }

    public void setOpenClickListener(View.OnClickListener listener) {
        mOpenClickListener = listener;
    }

    public void setInstallClickListener(View.OnClickListener listener) {
        mInstallClickListener = listener;
    }

    public boolean hasOpenClickListener() {
        return mOpenClickListener != null;
    }

    /**
     * Shows the state's label on the state button; the progress bar is visible only while
     * downloading or paused.
     */
    public void setState(State state) {
        mState = state;
        if (mStateView == null) {
            return;
        }
        String textName;
        switch (state) {
            case INSTALL:
                textName = "aps_center_install_plugin_text";
                break;
            case UPDATE:
                textName = "aps_center_update_plugin_text";
                break;
            case OPEN:
                textName = "aps_center_open_plugin_text";
                break;
            case ENTER:
                textName = "aps_center_enter_plugin_text";
                break;
            case DOWNLOADING:
                textName = "aps_center_plugin_downloading_text";
                break;
            case PAUSE:
                textName = "aps_center_plugin_download_pause_text";
                break;
            case INSTALLING:
                textName = "aps_center_plugin_installing";
                break;
            case NET:
            default:
                textName = "aps_center_plugin_download_enable_text";
                break;
        }
        int textId = ResourceUtils.getHostStringId(textName);
        if (textId != 0) {
            mStateView.setText(textId);
        }
        boolean showProgress = state == State.DOWNLOADING || state == State.PAUSE;
        mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int progress, int max) {
        if (mProgressBar == null) {
            return;
        }
        if (max > 0) {
            mProgressBar.setMax(max);
        }
        mProgressBar.setProgress(progress);
    }

    /** Drops the listeners and the group, so a closed screen's callbacks are no longer held. */
    public void release() {
        mEnterClickListener = null;
        mOpenClickListener = null;
        mInstallClickListener = null;
        mGroup = null;
        if (mIconView != null) {
            mIconView.setImageDrawable(null);
        }
    }
}

/*
 * Turns the command list that the host UI callback parses for a plugin into tappable rows inside a
 * given LinearLayout. bindCommands fetches the list, clears the parent, builds one row per usable
 * command through createCommandView, and hides the parent when no row was added.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.callback.UICallback;

import java.util.List;

public class CommandViewBuilder {

    /**
     * Returns null, so the caller skips the entry, when the command is null, has an empty name or
     * has no listener; otherwise it inflates the host row layout, shows the name and forwards
     * clicks on the inner frame to the command's listener.
     */
    private static View createCommandView(Context cxt, final UICallback.CommonCmd cc) {
        ViewGroup commandView = null;
        if (cc != null && !TextUtils.isEmpty(cc.name) && cc.listener != null) {
            LayoutInflater inflater = LayoutInflater.from(cxt);
            commandView = (ViewGroup) inflater.inflate(ResourceUtils.getHostLayoutId
                    ("aps_center_plugin_detail_cmd"),
                    null);
            View buttonViewLayout = commandView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_frame"));
            TextView btnTitle = (TextView) commandView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_title"));
            btnTitle.setText(cc.name);
            buttonViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc.listener.onClick();
                }
            });
        }
        return commandView;
    }

    public static void bindCommands(Context ctx, LinearLayout parent, String packageName, String
        id) {
        // With no UI callback, the parent keeps its current children and visibility.
        UICallback callback = CenterCallbackController.getInstance(ctx).getUICallback();
        if (callback != null) {
            List<UICallback.CommonCmd> cmds = callback.parseCmdList(ctx,
                    packageName, id);
            // Cleared before adding so repeated binds do not stack rows; e.g. three commands where
            // one has an empty name yield two rows and a VISIBLE parent, while an empty or null
            // list leaves the parent GONE.
            parent.removeAllViews();
            boolean hasBtn = false;
            if (cmds != null && cmds.size() > 0) {
                for (UICallback.CommonCmd cc : cmds) {
                    View command = createCommandView(ctx, cc);
                    if (command != null) {
                        hasBtn = true;
                        parent.addView(command);
                    }
                }
            }
            if (hasBtn) {
                parent.setVisibility(View.VISIBLE);
            } else {
                parent.setVisibility(View.GONE);
            }
        }
    }

}

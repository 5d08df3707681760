package com.baidu.hi.kpswitch.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Switches between the soft keyboard and a panel (with its sub panels) so that only one of them
 * shows at a time.
 */
public final class KPSwitchConflictUtil {

    private KPSwitchConflictUtil() {
    }

    /**
     * Told when a trigger switched to a panel (show, with the binding's type) or back to the
     * keyboard.
     */
    public interface SwitchClickListener {

        void onClickSwitch(boolean show, int type);
    }

    /**
     * A sub panel of the panel layout and the view whose click toggles it.
     */
    public static class PanelBinding {

        final View subPanel;
        final View trigger;
        final int type;

        public PanelBinding(View subPanel, View trigger) {
            this(subPanel, trigger, 0);
        }

        public PanelBinding(View subPanel, View trigger, int type) {
            this.subPanel = subPanel;
            this.trigger = trigger;
            this.type = type;
        }
    }

    public static void attach(final View panelLayout, final View focusView, final SwitchClickListener listener,
                              final PanelBinding... bindings) {
        for (final PanelBinding binding : bindings) {
            binding.trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean show;
                    if (panelLayout.getVisibility() == View.VISIBLE) {
                        if (binding.subPanel.getVisibility() == View.VISIBLE) {
                            showKeyboard(panelLayout, focusView);
                            show = false;
                        } else {
                            showSubPanel(binding, bindings);
                            show = true;
                        }
                    } else {
                        showPanel(panelLayout);
                        showSubPanel(binding, bindings);
                        show = true;
                    }
                    if (listener != null) {
                        listener.onClickSwitch(show, binding.type);
                    }
                }
            });
        }
        if (isHandleByPlaceholder(panelLayout.getContext())) {
            focusView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        panelLayout.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            });
        }
    }

    private static void showSubPanel(PanelBinding shown, PanelBinding[] bindings) {
        for (PanelBinding binding : bindings) {
            if (binding != shown) {
                binding.subPanel.setVisibility(View.GONE);
            }
        }
        shown.subPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard and shows the panel.
     */
    public static void showPanel(View panelLayout) {
        Activity activity = getActivity(panelLayout.getContext());
        View focusView = activity != null ? activity.getCurrentFocus() : null;
        if (focusView != null) {
            KeyboardUtil.hideKeyboard(focusView);
            focusView.clearFocus();
        }
        panelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the keyboard for the focus view: the panel makes way.
     */
    public static void showKeyboard(View panelLayout, View focusView) {
        KeyboardUtil.showKeyboard(focusView);
        if (isHandleByPlaceholder(panelLayout.getContext())) {
            panelLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes the sub panel's panel and brings the keyboard back for the focus view.
     */
    public static void resetPanel(View subPanel, View focusView) {
        View panelLayout = (View) subPanel.getParent();
        showKeyboard(panelLayout != null ? panelLayout : subPanel, focusView);
    }

    public static void hidePanelAndKeyboard(View panelLayout) {
        Activity activity = getActivity(panelLayout.getContext());
        View focusView = activity != null ? activity.getCurrentFocus() : null;
        if (focusView != null) {
            KeyboardUtil.hideKeyboard(focusView);
            focusView.clearFocus();
        }
        panelLayout.setVisibility(View.GONE);
    }

    /**
     * In a full-screen window the layout does not shrink for the keyboard, so the panel itself
     * keeps the place while the keyboard shows.
     */
    static boolean isHandleByPlaceholder(Context context) {
        Activity activity = getActivity(context);
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

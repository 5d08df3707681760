/*
 * Shows a short toast at the bottom of the screen, built from a custom layout holding an icon and
 * a text, through one lazily created shared instance.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.R;

/**
 * 自定义样式的toast
 */

public class LuckyMoneyToast {

    private static LuckyMoneyToast instance;

    private LuckyMoneyToast() {

    }

    public static LuckyMoneyToast getInstance() {
        if (instance == null) {
            instance = new LuckyMoneyToast();
        }
        return instance;
    }

    /**
     * Resolves the string resource id through the context, then shows it as showToast does.
     */
    void showToastById(Context context, ViewGroup rootView, int imgSrc, int desc) {
        showToast(context, rootView, imgSrc, context.getString(desc));
    }

    @SuppressLint("InflateParams")
    public void showToast(Context context, ViewGroup rootView, int imgSrc, String desc) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, which the lint suppression above covers; the view then
        // becomes the toast's content.
        View view = inflater.inflate(R.layout.lucky_money_toast_comm, null);
        ImageView img = (ImageView)view.findViewById(R.id.img);
        img.setImageResource(imgSrc);
        TextView descView = (TextView)view.findViewById(R.id.desc);
        descView.setText(desc);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

}

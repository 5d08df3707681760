/*
 * Builds the login screen entirely in code, as a RelativeLayout with a grey credit line pinned to
 * the bottom and a scrollable form centred above it. The form stacks a logo, a white box with
 * username and password rows, a hidden error line, a login button and a hidden notice line,
 * separated by one-pixel dividers. Every view the activity needs is tagged "id:<name>" through
 * tagView, and LoginUiActivity finds views by exactly those strings. Colours, button gradient and
 * logo come from the UiConfig singleton, with fixed fallbacks. Icons are loaded from a png on the
 * class path first, then from an app drawable of the same name, then from a grey placeholder.
 */
package com.baidu.eap.lib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.bpit.android.utils.ViewConfigurationHelper;
import com.baidu.eap.lib.R;
import com.baidu.eap.lib.UiConfig;
import com.baidu.eap.lib.ui.drawables.RoundedButtonDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LoginLayout extends RelativeLayout {
    /**
     * Shortcuts for the RelativeLayout size constants, used for both RelativeLayout and
     * LinearLayout params since the values are the same.
     */
    private static int WRAP = LayoutParams.WRAP_CONTENT;
    private static int FILL_SIZE = LayoutParams.MATCH_PARENT;
    private UiConfig uiConfig;

    public LoginLayout(Context context) {
        super(context);
        init(context);
    }

    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoginLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    // 这个布局的构成为在底部添加uuap信息Banner。
    // 然后添加布局了登陆表单的子布局
    private void init(Context context) {
        // UiConfig is read only while the views are built, so changing it afterwards does not
        // restyle an existing layout.
        uiConfig = UiConfig.getInstance();

        int grayValue = Color.parseColor("#f0f0f0");
        setBackgroundColor( uiConfig.backgroundColor!=null? uiConfig.backgroundColor: grayValue);

        // 1.
        //创建一个TextView，显示UUAP_NAME
        //并且放置在屏幕的底部。
        final TextView uuapInfo = new TextView(context);
        uuapInfo.setText(getString(R.string.uuap_name));
        // 固定一个颜色
        uuapInfo.setTextColor(Color.parseColor("#999999"));
        uuapInfo.setTextSize(12);                       // sp 12
        // The 24dp bottom padding lifts the credit text off the screen edge.
        uuapInfo.setPadding(0, 0, 0, dpToPx(24));
        uuapInfo.setGravity(Gravity.CENTER);
        LayoutParams bannerParams = new LayoutParams( FILL_SIZE, WRAP);
        bannerParams.addRule(ALIGN_PARENT_BOTTOM);
        uuapInfo.setLayoutParams(bannerParams);
        tagView("uuapBanner", uuapInfo);
        addView(uuapInfo);

        // 2. create a VLayout
        ViewGroup loginLayout = buildLoginForm();
        // On tablets the form gets a fixed standard width and is centred; on phones it spans the
        // full width. In both cases it is centred vertically.
        if (ViewConfigurationHelper.isTablet(context)) {
            int loginWidth = ViewConfigurationHelper.getStandardWidthInPx(context);
            LayoutParams fillParams=  new LayoutParams(loginWidth, WRAP);
            fillParams.addRule(CENTER_IN_PARENT);
            loginLayout.setLayoutParams(fillParams);
            addView(loginLayout);
        } else {
            LayoutParams fillParams = new LayoutParams(FILL_SIZE, WRAP);
            fillParams.addRule(CENTER_IN_PARENT);
            loginLayout.setLayoutParams(fillParams);
            addView(loginLayout);
        }

    }




    private String getString(int resId) {
        return getContext().getString(resId);
    }

    // 创建UUAP 登陆的一整个粉表单
    private ViewGroup buildLoginForm() {
        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(LinearLayout.VERTICAL);

        // logo image in login form
        ImageView imageView = new ImageView(getContext());
        // Taking the ordinal and indexing values() gives back CENTER_INSIDE, so the logo is scaled
        // down to fit without cropping.
        final int scaleType = ImageView.ScaleType.CENTER_INSIDE.ordinal();
        imageView.setScaleType(ImageView.ScaleType.values()[scaleType]);
        int padding = dpToPx(8);
        imageView.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(100));
        topParams.setMargins(0, 0, 0, dpToPx(30));

        imageView.setLayoutParams(topParams);
        // The built-in logo is loaded first and kept if loading logoUri throws. A null from
        // loadDrawableFromUri, for an unknown scheme or a missing file, replaces it and leaves the
        // logo empty.
        Drawable bgDrawable = loadDrawable("ic_uuap_logo");
        if (null != uiConfig.logoUri) {
            try {
                bgDrawable = loadDrawableFromUri(uiConfig.logoUri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        imageView.setImageDrawable(bgDrawable);
        main.addView(imageView);

        addDivider(main);


        LinearLayout editTextTable = new LinearLayout(getContext());
        editTextTable.setOrientation(LinearLayout.VERTICAL);
        editTextTable.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        editTextTable.setBackgroundColor(Color.WHITE);
        editTextTable.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Both rows share this one 48dp-high params object.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(48));

        // The name "Username" produces the tags "editTextUsername" and "imageViewResetUsername",
        // which LoginActivity looks up; the password row likewise produces "editTextPassword" and
        // "imageViewResetPassword".
        View row = createInputRow(
                "Username",
                getString(R.string.login_username_hint),
                "ic_username",
                rowParams,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                android.R.id.text1);
        editTextTable.addView(row);

        addDivider(editTextTable);

        row = createInputRow(
                "Password",
                getString(R.string.password_hint),
                "ic_password",
                rowParams,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                android.R.id.text2);
        editTextTable.addView(row);
        main.addView(editTextTable);

        addDivider(main);

        //       Error hint
        TextView errorView = new TextView(getContext());
        // Starts invisible and tagged "error"; the text shows the wrong-password message, and
        // LoginActivity hides it again before each attempt.
        errorView.setId(android.R.id.message);
        errorView.setText(R.string.login_error_wrong_password);
        errorView.setCompoundDrawablePadding(dpToPx(4));
        errorView.setCompoundDrawablesWithIntrinsicBounds(loadDrawable("ic_error_red"), null, null, null);
        // 固定颜色
        errorView.setTextColor(Color.parseColor("#FD0505"));
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        errorParams.setMargins( dpToPx(26), dpToPx(6), dpToPx(26), dpToPx(6));
        errorView.setLayoutParams(errorParams);
        tagView("error", errorView);
        main.addView(errorView);


//       Login button
        Integer buttonBackgroundStart = null;
        Integer buttonBackgroundEnd = null;
        // The gradient is used only when both colours are configured; if just one is set, both are
        // passed as null.
        if (null!= uiConfig.buttonBackgroundStart && null!=uiConfig.buttonBackgroundEnd) {
            buttonBackgroundStart = uiConfig.buttonBackgroundStart;
            buttonBackgroundEnd = uiConfig.buttonBackgroundEnd;
        }

        Integer buttonTextColor = uiConfig.buttonTextColor!=null? uiConfig.buttonTextColor: Color.WHITE;

        Button login = new Button(getContext());
        login.setId(android.R.id.button1);
        login.setText(R.string.login_login_wide);
        login.setTextColor(buttonTextColor);
        login.setBackgroundDrawable(new
                RoundedButtonDrawable(getContext(), buttonBackgroundStart, buttonBackgroundEnd));
        // Uses dip rather than sp, so this text does not follow the user's font-size setting,
        // unlike the other text views that use setTextSize(int).
        login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        login.setPadding(0, 0, 0, 0);
        login.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        loginParams.setMargins(dpToPx(26), 0, dpToPx(26), dpToPx(22));
        login.setLayoutParams(loginParams);
        tagView("imageButtonLogin", login);
        main.addView(login);

        // 			Text Notice Banner
        TextView errorGlance = new TextView(getContext());
        // The notice line is single-line with an end ellipsis, so a long message is cut to "…"
        // instead of growing the form.
        errorGlance.setId(android.R.id.hint);
        errorGlance.setGravity(Gravity.CENTER);
        errorGlance.setSingleLine();
        // 固定16sp
        errorGlance.setTextSize(16);
        // 固定颜色
        errorGlance.setTextColor(Color.parseColor("#999999"));
        errorGlance.setEllipsize(TextUtils.TruncateAt.END);
        errorGlance.setText("");
        errorGlance.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(26), 0, dpToPx(26), 0);
        errorGlance.setLayoutParams(textParams);
        tagView("textViewNotice", errorGlance);
        main.addView(errorGlance);

        // Wrapping the form in a ScrollView lets it scroll when it is taller than the space
        // available.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(Color.parseColor("#f0f0f0"));
        scrollView.addView(main);
        return scrollView;
    }

    // 一行is horizontal divider
    private void addDivider(LinearLayout parent) {
        final View divider = new View(getContext());
        int dashColor = Color.parseColor("#c8c8c8");
        divider.setBackgroundColor(dashColor);
        divider.setLayoutParams(new LinearLayout.LayoutParams(FILL_SIZE, dpToPx(1)));
        parent.addView(divider);
    }

    /**
     *  create a editNode and a ImageViewNode. Add them to one layout and return the layout
     */
    private RelativeLayout createInputRow(
            String nodeName,
            String hint,
            String iconName,
            ViewGroup.LayoutParams rowParams,
            int inputType,
            int id) {
        // first create an editText
        EditText editText = new EditText(getContext());
        // The id is set first because the clear icon's ALIGN_TOP and ALIGN_BOTTOM rules below
        // refer to this edit text by id.
        editText.setId(id);
        editText.setSelectAllOnFocus(true);
        editText.setHint(hint);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setCompoundDrawablePadding(dpToPx(22));
        editText.setCompoundDrawablesWithIntrinsicBounds(loadDrawable(iconName), null, null, null);
        // The 32dp right padding keeps typed text from running under the clear icon, which
        // overlaps the right end of the field.
        editText.setPadding(dpToPx(16), 0, dpToPx(32), 0);

        // 固定颜色
        editText.setTextColor(Color.BLACK);
        // 固定18sp
        editText.setTextSize(18);
        // 固定颜色
        editText.setHintTextColor(Color.parseColor("#c8c8c8"));
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setInputType(inputType);
        editText.setTypeface(Typeface.MONOSPACE);
        // The edit text fills the whole row, and the clear icon is laid over its right side in the
        // same RelativeLayout.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(FILL_SIZE, FILL_SIZE);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editText.setLayoutParams(textParams);

        ImageView clearImageView = new ImageView(getContext());
        clearImageView.setImageDrawable(loadDrawable("ic_error_grey"));
        clearImageView.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        // Starts hidden; LoginActivity shows it only while the matching field has focus.
        clearImageView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams clearImageParams = new RelativeLayout.LayoutParams(WRAP, WRAP);
        clearImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearImageParams.addRule(RelativeLayout.ALIGN_TOP, editText.getId());
        clearImageParams.addRule(ALIGN_BOTTOM, editText.getId());
        clearImageView.setLayoutParams(clearImageParams);

        RelativeLayout table = new RelativeLayout(getContext());

        // The tag names are built from nodeName, so a new row's name must match what the activity
        // looks up.
        tagView("editText" + nodeName, editText);
        table.addView(editText);
        tagView( "imageViewReset" + nodeName, clearImageView);
        table.addView(clearImageView);

        table.setLayoutParams(rowParams);
        return table;
    }

    protected void tagView(String controlName, View view) {
        // getTagId only matches word characters after "id:", so controlName must be letters,
        // digits or underscores to be read back.
        view.setTag("id:" + controlName);
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The result is truncated to int; at density 1.5, 8dp gives 12px and 1dp gives 1px, not
        // 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private Drawable loadDrawable(String name) {
        Drawable drawable = null;
        // In a layout editor preview, every icon is replaced by the grey placeholder.
        if (isInEditMode()) {
            drawable = getResDefaultDrawable();
        } else {
            // The relative path is resolved against this class's package, so "ic_username" is
            // looked for as res/ic_username.png next to LoginLayout in the classpath.
            InputStream is = getClass().getResourceAsStream("res/"+name+".png");
            if (is!=null) {
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Marks the bitmap as 480 dpi, so BitmapDrawable scales it to the screen density;
                // on a 240 dpi screen, a 96px image is drawn 48px wide. A failed decode leaves a
                // null bitmap, which is still wrapped.
                if (bitmap!=null)bitmap.setDensity(240*2);
                drawable = new BitmapDrawable(getResources(), bitmap);
            }else {
                // 从后方的注册的资源中找图片资源
                int imgResId =  getContext().getResources().getIdentifier(
                        name, "drawable", getContext().getPackageName());
                if (imgResId!=0) {
                     drawable = getContext().getResources().getDrawable(imgResId);

                } else {
                    // The exception is only printed to show which name is missing; the placeholder
                    // is used instead, and nothing is thrown.
                    new IllegalStateException("res file res/"+name+".png in class "+getClass().getName()+" does not exist").printStackTrace();
                    drawable = getResDefaultDrawable();
                }
            }
        }
        return drawable;
    }

    /**
     * Grey fallback used when an icon cannot be found or when previewing in an editor.
     */
    private Drawable getResDefaultDrawable() {
        ColorDrawable d = new ColorDrawable(Color.parseColor("#aaaaaa"));
        d.setBounds(dpToPx(48), dpToPx(48),dpToPx(48),dpToPx(48));
        return d;
    }

    private Drawable loadDrawableFromUri(Uri uri) {
        Drawable drawable = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // Schemes "file" and "files" read a bitmap from the path. A path that does not exist
            // returns null rather than throwing.
            if ( "file".equals(scheme) || "files".equals(scheme)) {
                String path = uri.getPath();
                if (new File(path).exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                }
            } else if ("res".equals(scheme)) {
                // The scheme-specific part is the resource name, so "res:ic_uuap_logo" goes
                // through loadDrawable with "ic_uuap_logo".
                drawable = loadDrawable(uri.getSchemeSpecificPart());
            } else if ("drawable".equals(scheme)) {
                Resources resources = getContext().getResources();
               int resIdentifier = resources.getIdentifier(uri.getSchemeSpecificPart(),
                       "drawable", getContext().getPackageName());
                // An unknown name gives identifier 0, and getDrawable(0) throws
                // Resources.NotFoundException; the caller in buildLoginForm catches it and keeps
                // the default logo.
                drawable = resources.getDrawable(resIdentifier);
            }
        }
        return drawable;
    }

}

/*
 * Builds one Android Dialog from a DialogConfig. config.type picks the layout and the content, and
 * config.style picks the buttons and what they do. The constructor resolves a Context, creates the
 * Dialog, and then runs four steps in order: look up views, fill content (which then applies
 * button style), bind listeners, and apply cancelability. A type or style that no switch handles
 * sets the dialog field to null, and the public show, dismiss and isShowing paths check for that
 * null. The selectedItems map is shared state: the multi-choice list writes it and the style 6
 * buttons read it. The list and listAdapter fields are shared the same way with appendItem.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ImageListAdapter;
import com.baidu.hi.entity.DialogConfig;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自定义dialog view
 */
public class CustomDialogView  {
    /**
     * Title view. It is looked up in all three layouts, so every type can set it.
     */
    private TextView dialogTitle;

    private TextView dialogMsg;

    /**
     * Only the default layout has this list, so it stays null for types 15 and 16.
     */
    private ListView listView;

    private ImageView imageView;

    /**
     * Lottie view that only the two bottom layouts (types 15 and 16) provide. It plays the asset
     * named by config.subtitle.
     */
    private LottieAnimationView animationView;

    private Button leftButton;

    /**
     * Only the default layout has this checkbox. When config.hasCheckAll is set, its parent row is
     * shown and its change listener comes from config.
     */
    private CheckBox checkBox;

    private Button rightButton;

    // 添加三个块，分别代表布局中最外层的view
    private View topView, middleView, bottomView;

    /**
     * Container for the verification code area. The default layout sets it, and types that do not
     * use it hide it.
     */
    private View verifyCodeView;

    /**
     * Looked up only for types 6, 7, 8 and 14, and null otherwise. showWithImage writes its
     * bitmap, so calls for other types skip it.
     */
    private ImageView verifyCodeImage;

    private TextView changeMsg;

    /**
     * Looked up only for types 6, 7, 8 and 14. showWithImage hides it when it is on screen, so a
     * new code image does not sit under an old error.
     */
    public TextView errorMsg;

    /**
     * Looked up only for types 6, 7, 8 and 14. This class never reads it, so callers that hold the
     * instance get the user's code from it.
     */
    public EditText verifyCodeEdit;

    /**
     * Input box for type 14. The style 7 buttons hand its text to config.inputValidator.
     */
    EditText inputEdit;

    /**
     * Icon grid for the bottom layouts. Only type 16 gives it a layout manager and adapter.
     */
    private RecyclerView recyclerView;
    /**
     * Label above the grid, shown only for type 16 when config.pickerLabel is not empty.
     */
    private TextView listTitle;
    /**
     * Wraps the grid area in the type 16 layout. setupGridContent makes it visible.
     */
    private View listContainer;
    /**
     * Created by setupGridContent only when items, icons and a picker listener are all present.
     * Style 8 binding calls into it, so it must exist for that style.
     */
    private ImageListAdapter gridAdapter;
    // 分割线
    private View divideLine, topLine;

    // 多选列表中已选中的位置
    final Map<String, String> selectedItems = new HashMap<>();

    /**
     * Backing list of the ArrayAdapter built for types 4 and 13. appendItem grows it in place, so
     * the adapter sees the change without being rebuilt.
     */
    private List<String> list = null;

    /**
     * Adapter set on listView for types 4 and 13. It is an ArrayAdapter over the list field,
     * except for type 4 with config.noCheck, where it is a ListItemAdapter over config.items.
     */
    private ListAdapter listAdapter = null;

    /**
     * Null when config is null, when no Context can be found, or when the type or style is not
     * handled. Callers should expect null here.
     */
    public Dialog dialog;
    /**
     * Set once by the constructor. Many listeners read it lazily at click time, so later changes
     * to its callbacks take effect.
     */
    DialogConfig config;

    /**
     * The order of the steps matters. initView must assign the view fields before applyContentType
     * touches them. Binding runs after content because style 8 needs the gridAdapter made for type
     * 16, and style 2 replaces the item listener set for type 4. Cancelability comes last so it
     * overrides the setCancelable(true) done in initView.
     */
    public CustomDialogView(DialogConfig _config) {
        // A null config leaves both dialog and config null, and no view is created.
        if (_config == null) {
            dialog = null;
            return;
        }
        config = _config;
        if (config.context == null) {
            // The fallback activity is written back into config.context, so adapters and
            // inflations further down use the same Context as the Dialog.
            config.context = BaseActivity.getTopActivity();
            if (config.context == null) {
                // With no foreground activity, construction stops here and dialog keeps its
                // default null.
                return;
            }
        }

        dialog = new Dialog(config.context, R.style.hi_dialog_style);
        initView();
        applyContentType();
        bindClickListeners();
        applyCancelable();
    }

    /**
     * Replaces everything inside the middle block with the given view and makes the block visible.
     * middleView is only found in the default layout, so for types 15 and 16 this does nothing.
     * The cast needs the block to be a LinearLayout.
     */
    public void setMiddleContent(View viewContent) {
        if (null != middleView) {
            LinearLayout layout = (LinearLayout) middleView;
            layout.removeAllViews();
            layout.addView(viewContent);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the line's space in the layout. topLine exists only in the
     * default layout.
     */
    public void hideTopLine() {
        if(topLine != null) {
            topLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the layout from config.type: 15 is the bottom dialog, 16 is the bottom list dialog,
     * and every other value uses the default dialog. It caches the child views each layout
     * provides. Views a layout lacks stay null, and the content code for that type must not touch
     * them.
     */
    private void initView() {
        if (config == null) {
            return;
        }
        switch (config.type) {
            case 15:
                // The setCancelable(true) calls in this switch are provisional; applyCancelable
                // replaces them with config.isCancelable whenever dialog survives setup.
                dialog.setContentView(R.layout.custom_bottom_dialog);
                dialog.setCancelable(true);
                dialog.closeOptionsMenu();

                dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
                recyclerView = (RecyclerView) dialog.findViewById(R.id.dialog_recycler);
                animationView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
                imageView = (ImageView) dialog.findViewById(R.id.dialog_img);
                bottomView = dialog.findViewById(R.id.dialog_bottom);
                leftButton = (Button) dialog.findViewById(R.id.dialog_left_bt);
                rightButton = (Button) dialog.findViewById(R.id.dialog_right_bt);

                break;
            case 16:
                dialog.setContentView(R.layout.custom_bottom_list_dialog);
                dialog.setCancelable(true);
                dialog.closeOptionsMenu();

                dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
                listContainer = dialog.findViewById(R.id.dialog_list_container);
                listTitle = (TextView)dialog.findViewById(R.id.dialog_list_title);
                recyclerView = (RecyclerView) dialog.findViewById(R.id.dialog_recycler);
                animationView = (LottieAnimationView) dialog.findViewById(R.id.dialog_ani_view);
                imageView = (ImageView) dialog.findViewById(R.id.dialog_img);
                bottomView = dialog.findViewById(R.id.dialog_bottom);
                leftButton = (Button) dialog.findViewById(R.id.dialog_left_bt);
                rightButton = (Button) dialog.findViewById(R.id.dialog_right_bt);
                break;
            default:
                // Each type other than 15 and 16 ends up here, including unknown values, which
                // applyContentType later turns into a null dialog.
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(true);
                dialog.closeOptionsMenu();

                dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
                listView = (ListView) dialog.findViewById(R.id.dialog_list);
                imageView = (ImageView) dialog.findViewById(R.id.dialog_img);
                leftButton = (Button) dialog.findViewById(R.id.dialog_left_bt);
                rightButton = (Button) dialog.findViewById(R.id.dialog_right_bt);
                checkBox = (CheckBox) dialog.findViewById(R.id.not_remind);

                inputEdit = (EditText) dialog.findViewById(R.id.dialog_edit);

                topView=dialog.findViewById(R.id.dialog_top);
                middleView=dialog.findViewById(R.id.dialog_middle);
                bottomView=dialog.findViewById(R.id.dialog_bottom);
                verifyCodeView=dialog.findViewById(R.id.dialog_verifycode);
                divideLine = dialog.findViewById(R.id.msg_divide_line);
                topLine = dialog.findViewById(R.id.custom_template_top_line);
                break;
        }
        // 验证码及输入类型需要的控件
        switch (config.type) {
            // Verification code and input types all use the default layout, so these lookups run
            // against it. Other types leave these four fields null.
            case 6:
            case 7:
            case 8:
            case 14:
                changeMsg = (TextView) dialog.findViewById(R.id.dialog_input_change_msg);
                verifyCodeImage = (ImageView) dialog.findViewById(R.id.dialog_verifycode_img);
                errorMsg = (TextView) dialog.findViewById(R.id.dialog_input_error_msg);
                verifyCodeEdit = (EditText) dialog.findViewById(R.id.dialog_verifycode_edit);
                break;
            default:
                break;
        }

    }


    /**
     * Reveals the item that setupListContent or setupCenteredListContent held back when
     * config.autoDismiss was set. Example: items {"A","B","C"} give a list of {"A","B"}, and one
     * call adds "C". A second call sees 3 == 3 and returns. This needs list and an ArrayAdapter in
     * listAdapter, which only types 4 (without noCheck) and 13 create.
     */
    public void appendItem(){

        if (config.items.length == list.size()) {
            return;
        }

        // It always appends the last element of config.items, not the next missing index, so it
        // only makes sense when exactly one item was held back.
        list.add(config.items[config.items.length - 1]);

        ArrayAdapter<String> adapter = (ArrayAdapter<String>) listAdapter;
        // The adapter wraps the same list instance, so notifying it is enough to redraw with the
        // added row.
        adapter.notifyDataSetChanged();

    }

    /**
     * 设置内容
     */
    private void applyContentType() {
        // Each case turns the top, middle and sub-views of its layout on or off and fills them
        // from config. Cases that skip a view rely on the layout's default visibility for it.
        switch (config.type) {
            // Title plus text message.
            case 1:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                if (StringUtil.isNotBlankChars(config.message)) {
                    dialogMsg.setText(config.message);
                }
                dialogMsg.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                break;
            // Title only, with the middle block hidden. Content and buttons come from the style.
            case 2:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.GONE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                break;
            // Message without a title block. The top-rounded background stands in for the missing
            // top.
            case 3:
                topView.setVisibility(View.GONE);
                middleView.setVisibility(View.VISIBLE);
                dialogMsg.setBackgroundResource(R.drawable.white_top_selector);
                if (StringUtil.isNotBlankChars(config.message)) {
                    dialogMsg.setText(config.message);
                }
                dialogMsg.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                break;
            case 4:
                setupListContent();
                break;
            // List without a title. No adapter is set here, so rows come only from whatever the
            // caller attaches later.
            case 5:
                topView.setVisibility(View.GONE);
                middleView.setVisibility(View.VISIBLE);
                listView.setBackgroundResource(R.drawable.white_top_selector);
                listView.setVisibility(View.VISIBLE);
                dialogMsg.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                break;
            // Verification code with title and the change-code text. The image is made clickable
            // so the listener bound for type 6 receives taps.
            case 6:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                changeMsg.setVisibility(View.VISIBLE);
                if (config.bitmap != null) {
                    verifyCodeImage.setImageBitmap(config.bitmap);
                }
                verifyCodeImage.setClickable(true);
                listView.setVisibility(View.GONE);
                dialogMsg.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                break;
            // Same as type 6 but without the top block. The code area takes the top-rounded
            // background.
            case 7:
                topView.setVisibility(View.GONE);
                middleView.setVisibility(View.VISIBLE);
                verifyCodeView.setBackgroundResource(R.drawable.white_top_selector);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                changeMsg.setVisibility(View.VISIBLE);
                if (config.bitmap != null) {
                    verifyCodeImage.setImageBitmap(config.bitmap);
                }
                verifyCodeImage.setClickable(true);
                listView.setVisibility(View.GONE);
                dialogMsg.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                break;
            // Verification code with title but with the change-code text hidden.
            case 8:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                changeMsg.setVisibility(View.GONE);
                if (config.bitmap != null) {
                    verifyCodeImage.setImageBitmap(config.bitmap);
                }
                verifyCodeImage.setClickable(true);
                listView.setVisibility(View.GONE);
                dialogMsg.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                break;
            case 9:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                // A recycled bitmap cannot be drawn, so one that has been recycled is skipped and
                // the image view keeps its layout default.
                if (config.bitmap != null && !config.bitmap.isRecycled()) {
                    imageView.setImageBitmap(config.bitmap);
                }
                dialogMsg.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                break;
            // Image without a title. The image takes the top-rounded background.
            case 10:
                topView.setVisibility(View.GONE);
                middleView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.white_top_selector);
                if (config.bitmap != null && !config.bitmap.isRecycled()) {
                    imageView.setImageBitmap(config.bitmap);
                }
                dialogMsg.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                break;
            case 11:
                setupCheckListContent();
                break;
            // List with title using the caller's own adapter. The adapter and listener are set
            // only when both are given, so giving just one leaves the list empty.
            case 12:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                }
                if (config.adapter != null && config.itemClickListener != null) {
                    listView.setAdapter(config.adapter);
                    listView.setOnItemClickListener(config.itemClickListener);
                }
                listView.setVisibility(View.VISIBLE);
                dialogMsg.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                break;
            case 13:
                setupCenteredListContent();
                break;
            // Text input dialog. The title and message blocks each collapse when their text is
            // blank, so the input can stand alone.
            case 14:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                    dialogTitle.setGravity(Gravity.CENTER);
                }else {
                    topView.setVisibility(View.GONE);
                }
                if (StringUtil.isNotBlankChars(config.message)) {
                    dialogMsg.setText(config.message);
                    dialogMsg.setVisibility(View.VISIBLE);
                }else {
                    dialogMsg.setVisibility(View.GONE);
                }
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                inputEdit.setVisibility(View.VISIBLE);
                // The hint is wrapped in a span that fixes its size at 16 dip (the true flag means
                // dip), so the hint size stays the same whatever text size the EditText uses.
                SpannableString sp = new SpannableString(config.hint);
                sp.setSpan(new AbsoluteSizeSpan(16, true), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                inputEdit.setHint(new SpannableString(sp));
                // A negative inputType leaves the input type from the layout.
                if (config.inputType >= 0) {
                    inputEdit.setInputType(config.inputType);
                }
                // A positive max length installs a single LengthFilter, which replaces any filters
                // the EditText already had. Zero or less leaves the length unlimited.
                if(config.inputMaxLength > 0){
                    inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(config.inputMaxLength)});
                }
                break;
            // Bottom dialog. Each part is shown only when its config value is present, so parts
            // without a value keep the layout's visibility.
            case 15:
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setVisibility(View.VISIBLE);
                    dialogTitle.setText(config.title);
                }

                // config.subtitle is used as the Lottie animation asset name. The animation loops
                // forever and loads its images from the "img/" asset folder.
                if (StringUtil.hasNonBlankText(config.subtitle)) {
                    animationView.setVisibility(View.VISIBLE);
                    animationView.setAnimation(config.subtitle);
                    animationView.loop(true);
                    animationView.setImageAssetsFolder("img/");
                    animationView.playAnimation();
                }

                if (null != config.icon) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(config.icon);
                }

                if (StringUtil.isNotBlankChars(config.message)) {
                    dialogMsg.setVisibility(View.VISIBLE);
                    dialogMsg.setText(config.message);
                }


                break;

            case 16:
                setupGridContent();
                break;
            // Like type 1, but the title gets custom padding and color. The left padding is 16 dp
            // converted to pixels, while the other three values are raw pixels.
            case 17:
                topView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlankChars(config.title)) {
                    dialogTitle.setText(config.title);
                    dialogTitle.setPadding(
                            CommonUtils.dpToPx(16f),
                            45,
                            48,
                            40
                    );
                    dialogTitle.setTextColor(Color.parseColor("#3c3d3e"));
                }
                if (StringUtil.isNotBlankChars(config.message)) {
                    dialogMsg.setText(config.message);
                }
                dialogMsg.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                verifyCodeView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                break;
            // An unknown type drops the dialog. Button styling below still runs on the looked-up
            // views.
            default:
                dialog = null;
                break;
        }
        // Runs after the content so that style-specific backgrounds (for example the message
        // background in style 4) win over those set above.
        applyButtonStyle();
        // Needs the default layout, because only that layout has the checkbox whose parent row is
        // shown here.
        if (config.hasCheckAll) {
            ((View) checkBox.getParent()).setVisibility(View.VISIBLE);
            dialogMsg.setTextColor(HiApplication.context.getResources().getColor(R.color.c_1));
        }

    }

    /**
     * Type 4 text list. If items are missing or empty, or there is no item listener, the list is
     * still shown but has no adapter.
     */
    private void setupListContent() {
        // Visibility uses TextUtils.isEmpty while the text uses isNotBlankChars, so the two checks
        // may disagree on some titles.
        if (TextUtils.isEmpty(config.title)) {
            topView.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.VISIBLE);
        }
        middleView.setVisibility(View.VISIBLE);
        if (StringUtil.isNotBlankChars(config.title)) {
            dialogTitle.setText(config.title);
        }
        if (config.items != null && config.items.length != 0 && config.itemClickListener != null) {
            list = new ArrayList<String>();
            // With autoDismiss, the last item is left out of list so appendItem can add it later.
            // Example: 4 items show 3, via subList(0, 3).
            boolean ignoreLastItem = config.autoDismiss;
            list.addAll(Arrays.asList(config.items).subList(0,
                    (ignoreLastItem ? (config.items.length - 1) : config.items.length)));
            if (config.noCheck) {
                // This adapter is given the full config.items, not list, so a held-back item still
                // shows. It is also not an ArrayAdapter, which appendItem expects.
                listAdapter = new ListItemAdapter(config.context, config.items);
            } else {
                listAdapter = new ArrayAdapter<String>(
                        config.context,
                        R.layout.context_menu_list_item,
                        R.id.context_menu_list_item,
                        list);
            }
            listView.setAdapter(listAdapter);
            // Style 2 binding replaces this listener with one that also dismisses the dialog.
            listView.setOnItemClickListener(config.itemClickListener);
        }
        listView.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
        verifyCodeView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    /**
     * 底部弹窗的图标网格列表
     */
    private void setupGridContent(){

        if (StringUtil.isNotBlankChars(config.title)) {
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(config.title);
        }
        if (StringUtil.hasNonBlankText(config.subtitle)) {
            animationView.setVisibility(View.VISIBLE);
            animationView.setAnimation(config.subtitle);
            animationView.loop(true);
            animationView.setImageAssetsFolder("img/");
            animationView.playAnimation();
        }

        if (null != config.icon) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(config.icon);
        }

        // Uses isNotEmpty, unlike the title check, so a label of only spaces is still shown.
        if (StringUtil.isNotEmpty(config.pickerLabel)) {
        listTitle.setVisibility(View.VISIBLE);
            listTitle.setText(config.pickerLabel);
        }


        if(config.items != null && config.items.length != 0 && config.itemIcons != null && config.itemIcons.length != 0 && config.pickerListener != null){
            gridAdapter = new ImageListAdapter(config.context, config.itemIcons, config.items);
            // Two columns. The decoration puts 6 dp to the right of each item in the left column,
            // so there is a gap between the columns.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(config.context,2);//定义两列
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dpToPx(6f),2));
            recyclerView.setAdapter(gridAdapter);
        }

        // These views are shown even when no adapter was set, giving an empty grid.
        listContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
    }

    /**
     * 居中样式的列表
     */
    private void setupCenteredListContent(){
        topView.setVisibility(View.GONE);
        middleView.setVisibility(View.VISIBLE);
        if (StringUtil.isNotBlankChars(config.message)) {
            dialogMsg.setText(config.message);
            // The divider appears only together with a non-blank message.
            divideLine.setVisibility(View.VISIBLE);
        }
        if (config.items != null && config.items.length != 0 && config.itemClickListener != null) {
            list = new ArrayList<String>();
            boolean ignoreLastItem = config.autoDismiss;
            // Same hold-back rule as type 4. With autoDismiss, the last item waits for appendItem.
            list.addAll(Arrays.asList(config.items).subList(0,
                    (ignoreLastItem ? (config.items.length - 1) : config.items.length)));
            listAdapter = new ArrayAdapter<String>(
                    config.context,
                    R.layout.context_menu_list_item_center,
                    R.id.context_menu_list_item,
                    list);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(config.itemClickListener);
        }
        listView.setVisibility(View.VISIBLE);
        dialogTitle.setVisibility(View.GONE);
        verifyCodeView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    /**
     * 可多选的文字列表
     */
    private void setupCheckListContent() {
        topView.setVisibility(View.VISIBLE);
        middleView.setVisibility(View.VISIBLE);
        if (StringUtil.isNotBlankChars(config.title)) {
            dialogTitle.setText(config.title);
        }
        if (config.items != null && config.items.length != 0) {
            // This local list shadows the field, so appendItem does not apply to this type.
            final List<String> list = new ArrayList<>();
            Collections.addAll(list, config.items);

            // Cleared first so that state from earlier does not carry over. config.checkedItems
            // must be non-null whenever items are present, because the loop walks it.
            selectedItems.clear();
            for (int i : config.checkedItems) {
                selectedItems.put(String.valueOf(i), "");
            }

            // Each row is inflated fresh on every getView call, with no view reuse. Its checkbox
            // icon comes from selectedItems, so scrolled rows match the map.
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return list.size();
                }

                @Override
                public Object getItem(int position) {
                    return list.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) View.inflate(config.context,
                            R.layout.context_menu_checkbox_list_item, null);
                    item.setText((String) getItem(position));
                    if (selectedItems.containsKey(String.valueOf(position))) {
                        item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon_selected, 0, 0, 0);
                    } else {
                        item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon, 0, 0, 0);
                    }
                    return item;
                }
            };
            listView.setAdapter(adapter);
            // Tapping a row flips both its icon and its map entry. Example: checked {0,2}, then
            // tapping row 2 removes "2" and leaves {"0"}. Style 5 binding would replace this
            // listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view instanceof TextView) {
                        TextView cb = (TextView) view;
                        if (selectedItems.containsKey(String.valueOf(position))) {
                            cb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon, 0, 0, 0);
                            selectedItems.remove(String.valueOf(position));
                        } else {
                            cb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_icon_selected, 0, 0, 0);
                            selectedItems.put(String.valueOf(position), "");
                        }
                    }
                }
            });
        }
        listView.setVisibility(View.VISIBLE);
        dialogMsg.setVisibility(View.GONE);
        verifyCodeView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    /**
     * 设置按钮样式
     */
    private void applyButtonStyle() {
        switch (config.style) {
            // Styles 1 and 7 look the same: two buttons, each relabelled only when its text is not
            // blank, otherwise keeping the layout's default label.
            case 1:
            case 7:
                if (StringUtil.isNotBlankChars(config.leftButtonText)) {
                    leftButton.setText(config.leftButtonText);
                }
                if (StringUtil.isNotBlankChars(config.rightButtonText)) {
                    rightButton.setText(config.rightButtonText);
                }
                bottomView.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                break;
            // Single left button. The bottom-rounded background is skipped for type 15, whose
            // bottom layout uses its own look.
            case 2:
                if (StringUtil.isNotBlankChars(config.leftButtonText)) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(config.leftButtonText);
                } else {
                    leftButton.setVisibility(View.GONE);
                }
                if (config.type != 15) {
                    leftButton.setBackgroundResource(R.drawable.white_bottom_selector);
                }
                bottomView.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                break;
            // No buttons. The middle block takes the bottom-rounded background instead. middleView
            // is null in the bottom layouts, hence the check.
            case 3:
                bottomView.setVisibility(View.GONE);
                if (null != middleView) {
                    middleView.setBackgroundResource(R.drawable.white_bottom_selector);
                }
                break;
            // No buttons. The message becomes clickable and is styled as the bottom edge, and
            // style 4 binding gives it a cancel action.
            case 4:
                dialogMsg.setClickable(true);
                bottomView.setVisibility(View.GONE);
                dialogMsg.setBackgroundResource(R.drawable.white_bottom_selector);
                break;
            case 5:
                // Types 13 and 16 keep their middle background. For type 16, middleView is null
                // anyway.
                if (config.type != 13
                        && config.type != 16 && null != middleView) {
                    middleView.setBackgroundResource(R.drawable.white_bottom_selector);
                }
                bottomView.setVisibility(View.GONE);
                break;
            case 6:
                if (StringUtil.isNotBlankChars(config.leftButtonText)) {
                    leftButton.setText(config.leftButtonText);
                }
                if (StringUtil.isNotBlankChars(config.rightButtonText)) {
                    rightButton.setText(config.rightButtonText);
                }
                bottomView.setVisibility(View.VISIBLE);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                break;
            // Single left button like style 2, but without the background change. It is paired
            // with the grid picker in binding.
            case 8:
                if (StringUtil.isNotBlankChars(config.leftButtonText)) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(config.leftButtonText);
                } else {
                    leftButton.setVisibility(View.GONE);
                }
                bottomView.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                break;
            // Style 14 leaves the buttons as the layout defines them.
            case 14:
                break;
            default:
                dialog = null;
                break;
        }
    }

    /**
     * 绑定控件事件
     */
    private void bindClickListeners() {
        switch (config.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                break;
            case 6:
                // Tapping the code image calls confirmCallback and does not dismiss, so the dialog
                // stays up while a new image is fetched and passed to showWithImage.
                verifyCodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.confirmCallback != null) {
                            config.confirmCallback.onConfirm();
                        }
                    }
                });
                break;
            case 7:
                verifyCodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.confirmCallback != null) {
                            config.confirmCallback.onConfirm();
                        }
                    }
                });
                break;
            case 8:
                verifyCodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.confirmCallback != null) {
                            config.confirmCallback.onConfirm();
                        }
                    }
                });
                break;
            // Types not listed above drop the dialog. This matches the unknown-type case in
            // applyContentType.
            default:
                dialog = null;
                break;
        }
        switch (config.style) {
            case 1:
                // Style 1 buttons. Each button calls its own callback method, and the dialog
                // closes only when that method returns true.
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.callback != null) {
                            if (config.callback.leftLogic()) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.callback != null) {
                            if (config.callback.rightLogic()) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case 2:
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.callback != null) {
                            if (config.callback.leftLogic()) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                // For the type 4 list, this replaces the item listener set in setupListContent.
                // The new one forwards the tap and then dismisses. With no listener, taps do
                // nothing.
                if (config.type == 4) {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (config.itemClickListener != null) {
                                config.itemClickListener.onItemClick(parent, view, position, id);
                                dialog.dismiss();
                            }
                        }
                    });
                }
                break;
            case 3:
                break;
            case 4:
                dialogMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a cancelCallback, tapping the message does nothing and the
                        // dialog stays open.
                        if (config.cancelCallback != null) {
                            config.cancelCallback.onCancel();
                            dialog.dismiss();
                        }
                    }
                });
                break;
            // Overrides any item listener set while filling the content, including the checkbox
            // toggling of type 11. Taps are forwarded and then dismiss.
            case 5:
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (config.itemClickListener != null) {
                            config.itemClickListener.onItemClick(parent, view, position, id);
                            dialog.dismiss();
                        }
                    }
                });
                break;
            // 多选列表的左右按钮，回传已选中的位置
            case 6:
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.choiceValidator != null) {
                            // Turns the string keys back into int positions. HashMap iteration has
                            // no fixed order, so the array is not sorted. Example: checked rows 0
                            // and 2 may arrive as {2,0}.
                            int[] selectPos = new int[selectedItems.size()];
                            Iterator<String> iterator = selectedItems.keySet().iterator();
                            int index = 0;
                            while (iterator.hasNext()) {
                                selectPos[index] = Integer.parseInt(iterator.next());
                                index++;
                            }

                            if (config.choiceValidator.acceptSelection(selectPos)) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.choiceValidator != null) {
                            int[] selectPos = new int[selectedItems.size()];
                            Iterator<String> iterator = selectedItems.keySet().iterator();
                            int index = 0;
                            while (iterator.hasNext()) {
                                selectPos[index] = Integer.parseInt(iterator.next());
                                index++;
                            }
                            // The right button passes the same current selection, but to
                            // acceptDeselection, which decides whether to close.
                            if (config.choiceValidator.acceptDeselection(selectPos)) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case 7:
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before validation, so it is gone whether or not
                        // the dialog closes.
                        KeyboardUtil.hideKeyboard(inputEdit);
                        if (config.inputValidator != null) {
                            if (config.inputValidator.acceptLeftInput(inputEdit.getText())) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtil.hideKeyboard(inputEdit);
                        if (config.inputValidator != null) {
                            if (config.inputValidator.acceptRightInput(inputEdit.getText())) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case 8:
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (config.callback != null) {
                            if (config.callback.leftLogic()) {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                // Needs gridAdapter from setupGridContent, which exists only for type 16 with
                // items, icons and a picker listener. A grid tap forwards the position and then
                // dismisses, but only if a picker listener is set.
                gridAdapter.setItemClickListener(new ImageListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (null != config.pickerListener) {
                            config.pickerListener.onItemClick(view, position);
                            dialog.dismiss();
                        }
                    }
                });

                break;
            default:
                dialog = null;
                break;
        }
        // The checkbox row only exists in the default layout, so hasCheckAll only works with types
        // that use it.
        if (config.hasCheckAll) {
            checkBox.setOnCheckedChangeListener(config.checkedChangeListener);
        }
    }

    /**
     * 设置是否可以取消
     */
    private void applyCancelable() {
        if (config != null && dialog != null) {
            dialog.setCancelable(config.isCancelable);
            dialog.setCanceledOnTouchOutside(config.isCancelable);
        }
    }

    /**
     * Private. showWithImage is the only path in this class that puts the dialog on screen.
     */
    private void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Safe to call whether or not the dialog was built or is showing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * 展示弹窗中的图片
     * @param bitmap 图片
     */
    public void showWithImage(Bitmap bitmap) {
        if (errorMsg != null && errorMsg.isShown()) {
            errorMsg.setVisibility(View.GONE);
        }
        if(verifyCodeImage != null) {
            verifyCodeImage.setImageBitmap(bitmap);
        }
        show();
    }

    /**
     * Adds horizontal space between grid columns only. spacing is in pixels and spanCount must
     * match the grid's column count.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        private final int spanCount;

        SpacingItemDecoration(int spacing,int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        /**
         * Example with spanCount 2: position 2 gives 2 % 2 = 0, which is less than 1, so it gets
         * right spacing. Position 3 gives 1, which is not less than 1, so it gets none.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every child outside the last column gets right spacing. With the two columns used
            // here, that is each item in the left column.
            if ((parent.getChildLayoutPosition(view) % spanCount) < (spanCount - 1)) {
                outRect.right = spacing;
            }
        }
    }

    /**
     * Rows over the full items array, each with a text and a tips label. The label is shown only
     * for the voice call entries while HolyCardLogic reports free status.
     */
    private class ListItemAdapter extends BaseAdapter {
        final Context context;
        final String[] items;

        ListItemAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < items.length) {
                return items[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflating with a null parent is intended here, since the row is returned to the list,
         * which lays it out. The annotation silences the lint warning about that.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder vh;
            // A new row is inflated only when there is no recycled view. The holder caches both
            // child lookups in the view's tag.
            if (convertView == null) {
                vh = new ItemViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView =
                        inflater.inflate(R.layout.context_menu_list_item_text_icon, null);
                vh.textView = (TextView) convertView
                        .findViewById(R.id.context_menu_list_item_text);
                vh.freeTipsView = (TextView) convertView
                        .findViewById(R.id.data_free_tips_in_list_item);
                convertView.setTag(vh);

            } else {
                vh = (ItemViewHolder) convertView.getTag();
            }
            // Rows are filled only for an in-range, non-null item text.
            if (position >= 0 && position < items.length && items[position] != null) {
                vh.textView.setText(items[position]);
                // Matching is by the localized display text, so an item counts as a voice call
                // only if its text exactly equals one of the two voice call strings.
                boolean isVoiceCall = items[position].equals(context.getResources().getString(R.string.voice_call))
                        || items[position].equals(context.getString(R.string.voice_call_reply));
                // 0 hides the tips label and 1 shows it. It is set to 1 only for a voice call item
                // while free status is on.
                int showFlag = 0;
                if (isVoiceCall && HolyCardLogic.getInstance().isFreeStatus()) {
                    showFlag = 1;
                }
                vh.freeTipsView.setVisibility(showFlag == 0 ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds the two child views of a row so that recycled rows skip findViewById.
         */
        class ItemViewHolder {
            TextView textView;
            TextView freeTipsView;
        }
    }

}

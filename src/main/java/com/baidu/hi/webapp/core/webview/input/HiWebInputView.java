/*
 * A text input bar for a hosted web page. It combines an edit field, an emoji panel, a send button
 * and, optionally, a paged grid of file, camera, album and voice actions. An attach method must
 * run before any other call that uses the emoji panel, because only the attach methods create it.
 * The attach methods also start a background task that reloads emotion data and then refreshes the
 * panel on the main thread. Draft text is kept per id in contentCache: saveAndClose stores it,
 * restoreInput puts it back, and emoji edits and fixed-mode typing update it. Grid clicks are
 * dispatched by item title to the camera, album, file or voice launchers, and voice text is handed
 * to the callback through onMsgSender.
 */
package com.baidu.hi.webapp.core.webview.input;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.ExpressionPanel;
import com.baidu.hi.common.chat.viewstub.IVoiceInputStubCallBack;
import com.baidu.hi.common.chat.viewstub.VoiceInputStubView;
import com.baidu.hi.entity.AgentItem;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.kpswitch.util.KPSwitchConflictUtil;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;
import com.baidu.hi.listener.ExpressClickListener;
import com.baidu.hi.listener.OperationListener;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.OperationListBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.voiceinput.VoiceInputCallback;
import com.baidu.hi.widget.ChatEditText;
import com.baidu.hi.widget.OperationGridView;
import com.baidu.hi.widget.OperationScrollLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Ddscription emoji输入控件
 */
public class HiWebInputView extends LinearLayout implements OperationListener, VoiceInputCallback {

    /**
     * Also passed as the request tag to the album picker, so changing it changes what the picker
     * receives.
     */
    private static final String TAG = "HiWebInputView";
    /**
     * Number of actions per grid page: page i shows list items from i*8 up to (i+1)*8.
     */
    private static final int MAX_OPERATION_COUNT = 8;
    /**
     * Hidden at start. While customBar is non-empty it swaps with the send button: it shows when
     * the text is empty and hides once text exists.
     */
    CheckBox operationKeyboard;
    private RelativeLayout editAndExpressionLayout;
    private View expressMaskLine;

    /**
     * Text above this length shows a negative overflow count and disables send. onMsgSender checks
     * the same bound for voice text.
     */
    int inputLimit = 2000;

    /**
     * Set just before the camera or album is launched, so the host can read back the name that
     * launch used.
     */
    private String fileName;
    /**
     * Sent to the file chooser as the inputbarFileMaxSize extra.
     */
    private int maxSize;

    ChatEditText chatEditContent;
    Button chatSendButton;
    TextView limitText;
    /**
     * Each entry is matched by substring against file, camera, image and voice to build the action
     * grid. An empty or null list turns off the send/action button swap.
     */
    ArrayList<String> customBar;
    //键盘/表情切换
    CheckBox expressionKeyboard;
    private RelativeLayout chatExpressionLayout;
    private RelativeLayout chatOperationLayout;
    private OperationScrollLayout operationScrollLayout;
    private OperationGridView[] operationGridViews;
    /**
     * Key into contentCache for emoji edits and fixed-mode typing, and the id passed with voice
     * messages to the callback.
     */
    String inputId;
    private IVoiceInputStubCallBack voiceInputStub = new VoiceInputStubView();
    private String voiceInputParams;
    /**
     * Both accepts and multiple are forwarded to the album picker and to the file chooser.
     */
    private List<String> accepts = null;
    private int multiple = 1;
    /** 固定模式 */
    boolean fixed = false;
    /**
     * Kept only through its getter and setter; setInputState works from its own arguments instead.
     */
    private int disabled = 0;
    private String value = "";
    /** 主面版布局 **/
    private KPSwitchPanelLinearLayout rootPanel;
    /** 表情面版 **/
    ExpressionPanel emojiPanel;

    Context mContext;
    /**
     * Maps an input id to its draft text. A null inputId is a legal HashMap key, so drafts saved
     * before setInputId share the null slot.
     */
    final HashMap<String, String> contentCache = new HashMap<>();

    /**
     * Set by setEmojiMode. In mode 2 the edit row is hidden, the panel adapter is disabled, and
     * emoji clicks leave the text alone.
     */
    int mode = 0;
    ExpressClickListener expressListener;
    /** 输入内容回调 **/
    private InputCallback callBack;

    public HiWebInputView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public HiWebInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Inflates into this view and looks up the children. It must run before initListener, whose
     * watcher uses chatEditContent, limitText and the buttons.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_emoji_input, this);
        chatExpressionLayout = (RelativeLayout) findViewById(R.id.chat_expression_layout);
        editAndExpressionLayout = (RelativeLayout) findViewById(R.id.chat_editAndexpression_layout);
        chatEditContent = (ChatEditText) findViewById(R.id.chatEditContent);
        expressionKeyboard = (CheckBox) findViewById(R.id.chat_expressionbutton);
        chatSendButton = (Button) findViewById(R.id.chatSendButton);
        rootPanel = (KPSwitchPanelLinearLayout) findViewById(R.id.root_panel);
        limitText = (TextView) findViewById(R.id.tv_limit);
        expressMaskLine = findViewById(R.id.express_mask_line);
        customBar = new ArrayList<>();
        //键盘/附件切换
        operationKeyboard = (CheckBox) findViewById(R.id.chat_operationbutton);
        operationKeyboard.setVisibility(GONE);
        chatOperationLayout = (RelativeLayout) findViewById(R.id.chat_operation_layout);
        operationScrollLayout = (OperationScrollLayout) findViewById(R.id.chat_operation_scrollviews);
        initListener();
    }

    /**
     * 绑定点击监听被点击后返回表情数据
     */
    public void bindExpressListener() {
        // emojiPanel is null until attachExpressionPanel or attachPanelWithOperation has run, so
        // this must be called after one of them.
        emojiPanel.setExpressListener(new ExpressClickListener() {
            @Override
            public void onExpressClickListener(CustomEmotion data) {
                if (!isExpressionMode()) {
                    // The selection start is -1 when there is no cursor. Any index outside 0 to
                    // length-1 falls through to append. For example, with 5 characters and the
                    // cursor at 5, the check 5 < 5 fails and the code appends, which matches
                    // inserting at the end.
                    int index = chatEditContent.getSelectionStart();
                    Editable edittext = chatEditContent.getEditableText();
                    // Type 0 inserts the formatted emoji code when one exists. Type 1 sends a
                    // backspace key-down so the edit field performs its own delete.
                    if (data.displayType == 0) {
                        if (data.hasCode) {
                            CharSequence cs = ReplyTextFormatter.getInstance().format(data.code);
                            if (index >= 0 && index < edittext.length()) {
                                edittext.insert(index, cs);
                            } else {
                                edittext.append(cs);
                            }
                        }
                    } else if (data.displayType == 1) {
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        chatEditContent.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                    }
                    // Stored after every emoji edit, whether or not fixed mode is on.
                    contentCache.put(inputId, edittext.toString());
                }
                // Forwarded in every mode, including mode 2, where no text was changed.
                if (expressListener != null) {
                    expressListener.onExpressClickListener(data);
                }
            }

            @Override
            public void onExpressLongClickListener(View view, View anchor, CustomEmotion data) {
                if (expressListener != null) {
                    expressListener.onExpressLongClickListener(view, anchor, data);
                }
            }

            @Override
            public void onExpressUpListener() {
                if (expressListener != null) {
                    expressListener.onExpressUpListener();
                }
            }
        });
    }

    /**
     * 绑定表情
     */
    public void attachExpressionPanel(Activity activity) {
        // When the keyboard opens, the emoji toggle is unchecked so only one input surface is
        // active. When it closes, the panel refreshes its spacing. The action panel stays hidden
        // and only the expression layout (type 2) is bound.
        emojiPanel = new ExpressionPanel(activity);
        KeyboardUtil.attach(activity, rootPanel, new KeyboardUtil.OnKeyboardShowingListener() {

            @Override
            public void onKeyboardShowing(boolean isShowing) {
                if (isShowing) {
                    if (expressionKeyboard.isChecked()) {
                        expressionKeyboard.setChecked(false);
                    }
                } else {
                    emojiPanel.refreshSpacing();
                }
            }
        });
        KPSwitchConflictUtil.attach(rootPanel, chatEditContent, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(boolean show, int type) {
                // Showing the panel hides the keyboard and clears focus so the field does not
                // reopen it. Hiding the panel gives focus back to the field.
                if (show) {
                    KeyboardUtil.hideKeyboard(chatEditContent);
                    expressionKeyboard.setChecked(true);
                    chatEditContent.clearFocus();
                } else {
                    chatEditContent.requestFocus();
                }
            }
        }, new KPSwitchConflictUtil.PanelBinding(chatExpressionLayout, expressionKeyboard, 2));
        // Loads emotion packages in the background without the full rebuild; refreshEmojiPanel
        // then runs on the main thread.
        chatOperationLayout.setVisibility(GONE);
        startPendingCount(false);
    }

    /**
     * Binds two panels to one root. Type 1 is the action grid behind operationKeyboard and type 2
     * is the emoji layout behind expressionKeyboard. Unlike attachExpressionPanel, closing the
     * keyboard does not refresh panel spacing.
     */
    public void attachPanelWithOperation(Activity activity) {
        emojiPanel = new ExpressionPanel(activity);

        KeyboardUtil.attach(activity, rootPanel, new KeyboardUtil.OnKeyboardShowingListener() {

            @Override
            public void onKeyboardShowing(boolean isShowing) {
                if (isShowing) {
                    if (expressionKeyboard.isChecked()) {
                        expressionKeyboard.setChecked(false);
                    }
                }
            }
        });

        KPSwitchConflictUtil.attach(rootPanel, chatEditContent, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(boolean show, int type) {
                // Showing the emoji panel checks its toggle. Showing any other panel (type 1)
                // unchecks it, so the emoji toggle never looks active while the action grid is
                // open.
                if (show && type == 2) {
                    KeyboardUtil.hideKeyboard(chatEditContent);
                    expressionKeyboard.setChecked(true);
                    chatEditContent.clearFocus();
                } else if (show) {
                    KeyboardUtil.hideKeyboard(chatEditContent);
                    expressionKeyboard.setChecked(false);
                    chatEditContent.clearFocus();
                } else {
                    chatEditContent.requestFocus();
                }
            }
        }, new KPSwitchConflictUtil.PanelBinding(chatOperationLayout, operationKeyboard, 1),
                new KPSwitchConflictUtil.PanelBinding(chatExpressionLayout, expressionKeyboard, 2));

        startPendingCount(false);
    }

    /**
     * Call after setCustomBar. With no custom bar the action list is null, and the pages are built
     * from that null list.
     */
    public void showOperationBar(Activity activity) {
        if (operationScrollLayout != null) {
            populateOperationPages(operationScrollLayout, activity);
        }
    }

    /**
     * 显示操作条
     */
    @SuppressLint("InflateParams")
    private void populateOperationPages(OperationScrollLayout scrollLayout, Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Clears earlier pages so repeated calls do not stack duplicate grids.
        scrollLayout.removeAllViews();
        List<AgentItem> operationLists = getOperationLists();
        int pageNum = OperationListBuilder.getPageNum();
        // The array is reused only when the page count is unchanged. Its slots are re-inflated
        // below in every case.
        if (operationGridViews == null || operationGridViews.length != pageNum) {
            operationGridViews = new OperationGridView[pageNum];
        }

        for (int i = 0; i < pageNum; i++) {
            operationGridViews[i] = (OperationGridView) inflater.inflate(R.layout.chat_operation_gridview, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            operationGridViews[i].setGravity(Gravity.CENTER_VERTICAL);
            operationGridViews[i].setBaseOperationListener(this);
            scrollLayout.addView(operationGridViews[i], lp);
            // Because the layout was cleared first, child i is the grid that was just added.
            initOperationGridView((OperationGridView) scrollLayout.getChildAt(i), i, operationLists);
        }

        // Returns to the first page after a rebuild.
        scrollLayout.setmCurScreen(0);
    }

    /**
     * Returns null when customBar is null or empty. An entry can match several keywords; for
     * example "file,camera" adds the file action and then the photo action. Actions are added in
     * customBar order.
     */
    private List<AgentItem> getOperationLists() {
        List<AgentItem> operationLists = null;
        if (customBar != null && customBar.size() > 0) {
            OperationListBuilder ob = new OperationListBuilder(2);
            for (String s : customBar) {
                if (s.contains("file")) {
                    ob.addFile();
                }
                if (s.contains("camera")) {
                    ob.addPhoto();
                }
                if (s.contains("image")) {
                    ob.addPicture();
                }
                if (s.contains("voice")) {
                    ob.addVoiceInput();
                }
            }
            operationLists = ob.getOperationLists();
        }
        return operationLists;
    }

    /**
     * 初始化一页操作按钮
     */
    private void initOperationGridView(OperationGridView gridView, int index, List<AgentItem> operationLists) {
        // Example: page index 1 gives start 8 and end 16.
        int start = index * MAX_OPERATION_COUNT;
        int end = (index + 1) * MAX_OPERATION_COUNT;
        gridView.appendRange(start, end, gridView.list, operationLists);
        gridView.refreshAdapter();
    }

    /**
     * 设置送按钮
     */
    public void setSendButtonVisible(boolean status) {
        // The send button and the action toggle are shown one at a time, never together.
        if (status) {
            chatSendButton.setVisibility(VISIBLE);
            operationKeyboard.setVisibility(GONE);
        } else {
            chatSendButton.setVisibility(GONE);
            operationKeyboard.setVisibility(VISIBLE);
        }
    }

    private void initListener() {
        chatEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
                // Example: with the limit at 2000, a 2005-character text shows "-5".
                if (charSequence.length() > inputLimit) {
                    limitText.setText("-" + (charSequence.length() - inputLimit));
                    limitText.setVisibility(VISIBLE);
                } else {
                    limitText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send/action swap applies only when an action bar is configured; otherwise
                // the visibility set elsewhere stays as it is.
                if (customBar != null && customBar.size() > 0) {
                    if (editable != null && editable.toString().length() > 0) {
                        //显示发送按钮
                        operationKeyboard.setChecked(false);
                        operationKeyboard.setVisibility(GONE);
                        chatSendButton.setVisibility(VISIBLE);
                    } else {
                        //显示操作按钮
                        operationKeyboard.setChecked(false);
                        operationKeyboard.setVisibility(VISIBLE);
                        chatSendButton.setVisibility(GONE);
                    }
                }

                // Send is enabled only for lengths from 1 to inputLimit inclusive.
                chatSendButton.setEnabled(
                        editable != null && editable.length() > 0 && editable.length() <= inputLimit
                );

                // Keeps the fixed-mode draft current. clearInput also goes through here, so
                // clearing writes an empty draft for inputId.
                if (editable != null && fixed) {
                    contentCache.put(inputId, editable.toString());
                }
            }
        });
    }

    /**
     * 重新加载表情数据
     */
    int countPendingMessages(boolean reloadEmoji) {
        // Runs on the task's worker thread. The returned count comes from reloadEmotionPackages.
        // Only when reloadEmoji is true are custom emotions rebuilt and drawables preloaded, and
        // the cache reload additionally needs a count above 0. Both attach methods pass false.
        int size = ExpressionLogic.getInstance().reloadEmotionPackages();
        if (reloadEmoji) {
            ExpressionLogic.getInstance().buildCustomEmotionsData();
            if (size > 0) {//需要重新从缓存中加载表情
                ExpressionLogic.getInstance().loadEmotionCache();
            }
            ExpressionLogic.getInstance().preloadDrawables(mContext);
        }

        return size;
    }

    /**
     * 通知表情面板数据变化
     */
    void refreshEmojiPanel(int size) {
        // Called on the main thread from onPostExecute. It rebuilds the panel view and disables
        // the adapter in mode 2. It does nothing before an attach method has created the panel.
        if (emojiPanel != null) {
            emojiPanel.setupExpressionView();
            emojiPanel.setAdapterEnabled(mode != 2);
        }
    }

    private void startPendingCount(boolean reloadEmoji) {
        // A new task is created on every call, so each call starts its own background load.
        PendingCountTask task = new PendingCountTask(this, reloadEmoji);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(task);
        }
    }

    @TargetApi(11)
    private void executeAsyncTask(AsyncTask<String, Integer, Integer> task) {
        // Uses the thread pool instead of the default serial executor, so this load does not wait
        // behind other AsyncTasks. The empty argument array matches doInBackground, which ignores
        // it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }


    /**
     * Unchecks the emoji toggle after hiding, so the toggle matches the closed panel.
     */
    public void hideInputMethod() {
        //收起输入
        KPSwitchConflictUtil.hidePanelAndKeyboard(rootPanel);
        KeyboardUtil.hideKeyboard(chatEditContent);

        if (expressionKeyboard.isChecked()) {
            expressionKeyboard.setChecked(false);
        }
    }

    /**
     * 设置输入长度限制
     */
    public void setInputLimit(int inputLimit) {
        this.inputLimit = inputLimit;
    }

    public int getmInputLimit() {
        return inputLimit;
    }

    /**
     * 设置输入框占位提示
     */
    public void setPlaceHolder(String placeHolder) {
        chatEditContent.setHint(placeHolder);
    }

    /**
     * 获取输入框的内容
     */
    public String getInputContent() {
        return chatEditContent.getText().toString();
    }

    /**
     * 清空输入框
     */
    public void clearInput() {
        // Fires the text watcher, which updates the send button and, in fixed mode, the cached
        // draft.
        chatEditContent.setText("");
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<String> getAccepts() {
        return accepts;
    }

    public void setAccepts(List<String> accepts) {
        this.accepts = accepts;
    }

    public int getMultiple() {

        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setOnSendClickListtener(OnClickListener onClickListener) {
        // What sending does is left to the host; this only installs its click handler.
        chatSendButton.setOnClickListener(onClickListener);
    }

    /**
     * Needs emojiPanel, so an attach method must run first. Values other than 0, 1 and 2 only
     * update mode and the adapter flag.
     */
    private void setEmojiMode(int state) {
        mode = state;
        emojiPanel.setAdapterEnabled(mode != 2);
        // Mode 1 is typing without the emoji toggle, mode 2 shows the emoji panel alone with the
        // edit row hidden, and mode 0 shows the full bar with the keyboard.
        if (state == 1) {
            expressionKeyboard.setVisibility(GONE);
            editAndExpressionLayout.setVisibility(VISIBLE);
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(chatEditContent);
            expressionKeyboard.setChecked(false);
        } else if (state == 2) {
            editAndExpressionLayout.setVisibility(GONE);
            expressMaskLine.setVisibility(GONE);
            KPSwitchConflictUtil.showPanel(rootPanel);
            KeyboardUtil.hideKeyboard(chatEditContent);
            expressionKeyboard.setChecked(true);
        } else if (state == 0) {
            expressionKeyboard.setVisibility(VISIBLE);
            expressMaskLine.setVisibility(VISIBLE);
            editAndExpressionLayout.setVisibility(VISIBLE);
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(chatEditContent);
            expressionKeyboard.setChecked(false);
        }
    }

    public boolean isExpressionMode() {
        return mode == 2;
    }

    public void setExpressListener(ExpressClickListener expressListener) {
        this.expressListener = expressListener;
    }

    public void removeCachedContent(String imid) {
        contentCache.remove(imid);
    }

    private String getCachedContent(String imid) {
        return contentCache.get(imid);
    }

    public void close() {
        // clearInput runs while hidden and fires the watcher, which empties a fixed-mode draft.
        setVisibility(GONE);
        rootPanel.setVisibility(GONE);
        clearInput();
        hideInputMethod();
    }

    public void showWithMode(int state) {
        setEmojiMode(state);
        setVisibility(VISIBLE);
    }

    public void saveAndClose(String imid) {
        String input = chatEditContent.getText().toString();
        // An empty draft removes the key instead of storing an empty string. The text is read
        // before close, because close clears it.
        if (TextUtils.isEmpty(input)) {
            removeCachedContent(imid);
        } else {
            contentCache.put(imid, input);
        }
        close();
    }

    public void restoreInput(int mode, String imid) {
        // The mode is applied before the view becomes visible, so the first frame already has the
        // right layout.
        setEmojiMode(mode);

        if (fixed) { // 固定模式
            hideInputMethod();
        }

        setVisibility(VISIBLE);
        String cache = getCachedContent(imid);
        // The field is cleared first because the cached text is appended, not set. The cursor is
        // then placed at the length of the raw cached string.
        clearInput();
        if (!TextUtils.isEmpty(cache)) {
            CharSequence charSequence = ReplyTextFormatter.getInstance().format(cache);
            chatEditContent.getEditableText().append(charSequence);
            chatEditContent.setSelection(cache.length());
        }
    }

    /**
     * 修改输入状态
     */
    public void setInputState(int disabled, String value, boolean hide) {
        // 0 enables the field and all buttons; any other value disables them. Disabling turns off
        // focus, so the keyboard cannot open.
        if (disabled == 0) {
            chatEditContent.setFocusable(true);
            chatEditContent.setFocusableInTouchMode(true);
            chatEditContent.setClickable(true);
            expressionKeyboard.setClickable(true);
            chatSendButton.setClickable(true);
            operationKeyboard.setClickable(true);
        } else {
            chatEditContent.setFocusable(false);
            chatEditContent.setFocusableInTouchMode(false);
            chatEditContent.setClickable(false);
            expressionKeyboard.setClickable(false);
            chatSendButton.setClickable(false);
            operationKeyboard.setClickable(false);
        }

        // A non-empty value replaces the text; an empty one leaves the current text unchanged.
        if (value.length() > 0) {
            clearInput();
            chatEditContent.setText(value);
        }

        // Closes the panel, opens the keyboard and moves the cursor to the end.
        if (hide) {
            rootPanel.setVisibility(GONE);
            KeyboardUtil.showKeyboard(chatEditContent);
            chatEditContent.setSelection(chatEditContent.getText().length());
        }
    }

    /**
     * Returns the on-screen y coordinate of the top of the edit row, not its height.
     */
    public int getInputHeight() {
        int[] location = new int[2];
        editAndExpressionLayout.getLocationOnScreen(location);
        return location[1];
    }

    public void clearEmojiPanel() {
        // Does nothing before an attach method has run.
        if (emojiPanel != null) {
            emojiPanel.restoreExpressListener();
        }
    }


    public ArrayList<String> getCustomBar() {
        return customBar;
    }

    public void setCustomBar(ArrayList<String> customBar) {
        this.customBar = customBar;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public String getInputId() {
        return inputId;
    }

    public void setInputId(String inputId) {
        this.inputId = inputId;
    }

    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public InputCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(InputCallback callBack) {
        this.callBack = callBack;
    }

    public IVoiceInputStubCallBack getVoiceInputStub() {
        return voiceInputStub;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setVoiceInputStub(IVoiceInputStubCallBack voiceInputStub) {
        this.voiceInputStub = voiceInputStub;
    }

    public String getVoiceInputParams() {
        return voiceInputParams;
    }

    public void setVoiceInputParams(String voiceInputParams) {
        this.voiceInputParams = voiceInputParams;
    }

    /**
     * Holds the view through a weak reference, so a running load does not keep a detached view
     * alive. If the view is gone, it returns 0 and skips the refresh.
     */
    static class PendingCountTask extends AsyncTask<String, Integer, Integer> {
        private final WeakReference<HiWebInputView> viewRef;
        private final boolean clearPending;

        PendingCountTask(HiWebInputView view, boolean clearPending) {
            viewRef = new WeakReference<>(view);
            this.clearPending = clearPending;
        }

        /**
         * countPendingMessages is meant to run off the main thread, which the lint check cannot
         * see.
         */
        @SuppressLint("WrongThread")
        @Override
        protected Integer doInBackground(String... params) {
            HiWebInputView view = viewRef.get();
            if (view != null) {
                return view.countPendingMessages(clearPending);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer size) {
            LogUtil.d(TAG, "onPostExecute size: " + size);
            HiWebInputView view = viewRef.get();
            if (view != null) {
                view.refreshEmojiPanel(size);
            }
        }
    }

    @Override
    public void onOperationListener(AgentItem item) {
        // Each known title opens the matching launcher: album, camera, file chooser or voice.
        // Other titles are ignored.
        if ("-2".equals(item.title)) {
            buttonChatAlbumClick();
        } else if ("-1".equals(item.title)) {
            buttonChatPhotographClick();
        } else if ("-7".equals(item.title)) {
            buttonChatFileClick();
        } else if ("-16".equals(item.title)) {
            startVoiceInput();
        }
    }

    /**
     * 启动语音识别
     */
    private void startVoiceInput() {
        //将软键盘和表情面板全部收起、展示语音切换区
        BusinessReport.reportVoiceInput(2, 0, 0);

        // With no network only a toast is shown, and the layout is left untouched.
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.voice_input_network_not_available);

        } else {
            // The edit row and panel are hidden to make room for voice input. dismissBoardListener
            // brings them back.
            editAndExpressionLayout.setVisibility(GONE);
            rootPanel.setVisibility(GONE);

            int height = getResources().getDimensionPixelSize(R.dimen.voice_input_height);
            voiceInputStub.setVoiceInputParams(voiceInputParams);
            voiceInputStub.setSpeaking(false);
            // The view must have been built with an Activity context, because mContext is cast to
            // Activity here.
            voiceInputStub.init((Activity) mContext, height, this);
        }
    }

    @Override
    public void onResultVoice(CharSequence result) {

    }

    @Override
    public void onExist() {

    }

    @Override
    public void onTempVoice(CharSequence result) {

    }

    @Override
    public boolean onMsgSender(String msg) {
        // Sends only when a callback exists and the text is within inputLimit. The stub's result
        // text is cleared after sending. Both failing cases fall to the same toast and return
        // false.
        if (callBack != null && msg.length() <= inputLimit) {
            callBack.sendInputContent(inputId, msg);
            voiceInputStub.setResultText(null);
            return true;
        } else {
            CommonUtils.showToast(R.string.chat_text_length_beyond);
            return false;
        }
    }

    @Override
    public void onVoiceStart() {

    }

    @Override
    public void dismissBoardListener(boolean show) {
        // The edit row always comes back; the panel is shown again only when show is true.
        editAndExpressionLayout.setVisibility(VISIBLE);
        if (show) {
            rootPanel.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean hasVoiceResult() {
        return false;
    }

    /**
     * 拍照
     */
    private void buttonChatPhotographClick() {
        // The name is generated before the camera opens and kept in fileName for the host. The
        // number is the request code the host activity receives in its result.
        fileName = ImageUtils.getFileName();
        ImageUtils.takePhotoWithPermission((Activity) mContext, fileName, 4098);
    }

    /**
     * 相册选择
     */
    private void buttonChatAlbumClick() {
        // Also overwrites fileName, even though the album picker is not given it.
        fileName = ImageUtils.getFileName();
        ImageUtils.openPhotoFoldersWithAccept((Activity) mContext, multiple, 0, HiWebInputView.TAG, accepts);
        LogUtil.d(TAG, "className: " + getClass().getName());
    }

    /**
     * 文件
     */
    private void buttonChatFileClick() {
        Intent fileIntent = new Intent(mContext, FileSendChooser.class);
        fileIntent.putExtra("isWebApp", false);
        fileIntent.putExtra("multiple", multiple);
        // The cast requires setAccepts to have received an ArrayList or null.
        fileIntent.putStringArrayListExtra("accept", (ArrayList<String>) accepts);
        fileIntent.putExtra("isInputBar", true);
        fileIntent.putExtra("inputbarFileMaxSize", maxSize);
        // Attaches the current chat id from MessageLogic to the chooser intent.
        fileIntent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", MessageLogic.getInstance().getChatImid());
        fileIntent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", 2);
        mContext.startActivity(fileIntent);
    }

    public KPSwitchPanelLinearLayout getRootPanel() {
        return rootPanel;
    }
}

/*
 * Runs a multi-turn voice assistant conversation. Each recognized VoiceCommand enters through
 * executeCommand and is routed by domain and intent codes in dispatchCommand to handlers for
 * calls, messages, web search, to-dos, app launch and server-driven dialogs; anything it cannot
 * route is posted to a dispatch endpoint. The single currentSession holds the command still
 * awaiting input, and its numeric command state records the next step, so the next utterance goes
 * through handleMultiTurnCommand and is re-dispatched to the same handler. Prompts reach the UI as
 * VoiceChatItem events on UIEvent and as text given to VoiceCommandPresenter.
 */
package com.baidu.hi.voicecontrol.parse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.highlight.CorpuserSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CollectionUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetRequestUtils;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voicecontrol.d.ContentCommand;
import com.baidu.hi.voicecontrol.d.CustomInstructionCommand;
import com.baidu.hi.voicecontrol.d.InstructionCommand;
import com.baidu.hi.voicecontrol.d.MeetingCommand;
import com.baidu.hi.voicecontrol.d.MessageObject;
import com.baidu.hi.voicecontrol.d.ScheduleCommand;
import com.baidu.hi.voicecontrol.d.TelephoneObject;
import com.baidu.hi.voicecontrol.d.VoiceCommand;
import com.baidu.hi.voicecontrol.model2.MessageEntry;
import com.baidu.hi.voicecontrol.model2.SearchResultHolder;
import com.baidu.hi.voicecontrol.model2.TodoEntry;
import com.baidu.hi.voicecontrol.e.CommandFactory;
import com.baidu.hi.voicecontrol.c.CommandListener;
import com.baidu.hi.voicecontrol.presenter.VoiceCommandPresenter;
import com.baidu.hi.voicecontrol.model.Results;
import com.baidu.hi.voicecontrol.widget.VoiceChatItem;
import com.baidu.hi.webapp.utils.WebAppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDialogManager {
    private static final String TAG = "VoiceLogic";
    /**
     * 懒汉单例模式
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static VoiceDialogManager instance = null;
    /**
     * 记录用户已经发送的 当前会话
     */
    private VoiceCommand currentSession;
    /** 会话执行过程中可能需要的上下文信息 */
    Context context;
    /** 上一个状态 */
    private int lastState = -1;
    /**
     * Set true when a contact list is shown by promptMultiResult or promptMultiResultPhone, and
     * read through isPending. It is cleared by resetPending, destory, cancelOperation and the
     * give-up branches of promptSearchFailure.
     */
    private boolean pending = false;

    public void resetPending() {
        pending = false;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * 设置上下文对象。
     *
     * @param context 当前应用上下文。
     */
    public void setContext(Context context) {
        // The singleton keeps this context. Every prompt reads its strings from it, and the call,
        // chat and app launches use it too. It must therefore be set before executeCommand or any
        // confirm method runs, or those paths hit a null reference.
        this.context = context;
    }

    /**
     * 构造函数私有，不允许主动实例化。
     */
    private VoiceDialogManager() {
    }

    /**
     * 获取VoiceDialogManager对象。
     *
     * @return VoiceDialogManager对象。
     */
    public static VoiceDialogManager getInstance() {
        // The null check and the assignment both run under the class lock, so the instance is
        // built at most once. Every caller takes the lock, even after the instance exists.
        synchronized (VoiceDialogManager.class) {
            if (instance == null) {
                instance = new VoiceDialogManager();
            }
        }
        return instance;
    }

    /**
     * 重置会话状态。
     */
    public void destory() {
        // Drops the pending conversation, so the next executeCommand starts through
        // dispatchCommand instead of the multi-turn path. lastState becomes 0 here, so the next
        // non-zero state seen in handleMultiTurnCommand resets the fail count.
        currentSession = null;
        lastState = 0;
        pending = false;
    }

    /**
     * 跳转到会话页面，并带上已经输入的消息内容。
     */
    public void forwardToChat() {
        // Acts only when a session exists. State 200 is what sendMessage leaves after the text is
        // sent, so no chat is opened for a message already sent. The session is dropped in every
        // case.
        if (currentSession != null) {
            ContactEntity contact = currentSession.getStaff();
            int state = currentSession.getCommandState();
            if (state != 200) {
                Results results = currentSession.getResults();
                // The cast requires the session's results to hold a MessageObject, which is the
                // object the messaging flow in handleContactSearch works on. Any other object type
                // raises ClassCastException here.
                MessageObject object = (MessageObject) results.getObject();
                String content = object.getMsgBody();
                if (!TextUtils.isEmpty(content)) {
                    // A non-empty draft opens the chat with chat_intent_type 1 and the text as
                    // msg_body, so the draft is already typed in. An empty draft opens the chat
                    // with only the user id.
                    ActivityNavigator.startActivityWithMixedExtras(context, Chat.class, "chatUserImid", contact.getUid(), "chat_intent_type", 1, "msg_body", content);
                } else {
                    ActivityNavigator.startActivityWithLongExtra(context, Chat.class, "chatUserImid", contact.getUid());
                }
            }
            currentSession = null;
        }
    }

    /**
     * 取消发送。
     */
    public void confirmNo() {
        if (currentSession != null) {
            // confirmNo, confirmYes and refreshInput only set the instruction and re-run
            // dispatchCommand with the session's stored results. They take effect only at a step
            // that reads the instruction, such as state 207 in handleContactSearch, where "no"
            // cancels, "yes" sends and "refresh" clears the draft.
            currentSession.setInstruction("no");
            dispatchCommand(currentSession, currentSession.getResults());
        }
    }

    /**
     * 确认发送。
     */
    public void confirmYes() {
        if (currentSession != null) {
            currentSession.setInstruction("yes");
            dispatchCommand(currentSession, currentSession.getResults());
        }
    }

    /**
     * 重新输入。
     */
    public void refreshInput() {
        if (currentSession != null) {
            // The display text is also set to the re_input string. At state 207,
            // handleContactSearch checks the "refresh" instruction before it looks at the display
            // text.
            String command = context.getString(R.string.re_input);
            currentSession.setInstruction("refresh");
            currentSession.setDisplayMsg(command);
            dispatchCommand(currentSession, currentSession.getResults());
        }
    }

    /**
     * 选中列表点击的联系人
     * 根据index信息，获取联系人信息。
     */
    public void selectStaffByTouch(int index) {
        LogUtil.i(TAG, "executeStaffChoiceCommandbyTouch:" + index);
        if (currentSession != null) {
            StatEventReportUtil.reportVaChooseContactByTouch();
            // The touch index is zero-based, while spoken choices are one-based. Adding 1 lets the
            // same digits-only check in handleContactSearch (state 205) or handleCallContact
            // (state 102) serve both. Example: tapping the second row passes 1, stores "2", and
            // the handler picks result.get(1).
            currentSession.setInstruction(String.valueOf(index + 1));
            dispatchCommand(currentSession, currentSession.getResults());
        }
    }

    /**
     * 执行dispatch失败指令。
     *
     * @param fail 失败命令。
     */
    private void handleFailedCommand(VoiceCommand fail) {
        LogUtil.i(TAG, "executeFailCommand：" + fail);

        String domain = null;
        if (fail.getResults() != null) {
            domain = fail.getResults().getDomain();
        }
        if (!TextUtils.isEmpty(domain) && !Constant.InstructionCodes.categoryIds.containsKey(domain)) {
            LogUtil.i(TAG, "executeFailCommand::" + fail.getJsonRes());
        } else {
            LogUtil.i(TAG, "executeFailCommand::" + fail.getJsonRes());
        }
        // The raw recognition JSON of the unhandled command is posted as the form field "json".
        // The reply is parsed as a MeetingCommand and goes through handleServerResponse, so the
        // server can answer or continue commands this class does not route itself.
        Map<String, String> map = new HashMap<>();
        map.put("json", fail.getJsonRes());
        requestDispatch(fail, "https://voice.example/mod/voiceassistant/dispatch", map);
    }

    /**
     * 执行首轮对话指令。
     *
     * @param first   当前轮命令。
     * @param results 识别后的命令。
     */
    private void dispatchCommand(VoiceCommand first, Results results) {
        LogUtil.i(TAG, "executeFirstCommand：" + first);
        String domain = results.getDomain();
        String intent = results.getIntent();
        // Routing needs both a domain found in categoryIds and an intent found in actionIds; an
        // empty or unknown value in either goes to handleFailedCommand. The intent check applies
        // even to domains 4 and 5, whose branches then ignore the intent code.
        if (!TextUtils.isEmpty(domain) && Constant.InstructionCodes.categoryIds.containsKey(domain)) {
            if (!TextUtils.isEmpty(intent) && Constant.InstructionCodes.actionIds.containsKey(intent)) {
                int intentCode = Constant.InstructionCodes.actionIds.get(intent);
                int domainCode = Constant.InstructionCodes.categoryIds.get(domain);
                /* 一级域 */
                switch (domainCode) {
                    // Domain 1 with intent 11 goes to handleCallContact, domain 2 with intent 21
                    // goes to handleContactSearch, and domain 3 with intent 31 goes to
                    // executeCreateTask. Any other intent in those three domains is posted to the
                    // server.
                    case 1:
                        switch (intentCode) {
                            case 11:
                                handleCallContact(first);
                                break;
                            default:
                                handleFailedCommand(first);
                                break;
                        }
                        break;
                    case 2:
                        switch (intentCode) {
                            case 21:
                                handleContactSearch(first);
                                break;
                            default:
                                handleFailedCommand(first);
                                break;
                        }
                        break;
                    case 3:
                        switch (intentCode) {
                            case 31:
                                executeCreateTask(first);
                                break;
                            default:
                                handleFailedCommand(first);
                                break;
                        }
                        break;
                    case 4:
                        // Domain 4 always runs the web search, whatever the intent code.
                        executeSearchWeb(first);
                        break;
                    case 5:
                        // For domain 5 the branch comes from the id of the
                        // CustomInstructionCommand in the results, not from the intent: id 1 opens
                        // an app, id 2 runs the server-driven flow in executeMeeting, and any
                        // other id is posted to the server.
                        switch (((CustomInstructionCommand) results.getObject()).getId()) {
                            case 1:
                                executeOpenApp(first);
                                break;
                            case 2:
                                executeMeeting(first);
                                break;
                            default:
                                handleFailedCommand(first);
                        }
                        break;
                    default:
                        /* 多轮对话 */
                        if (currentSession != null) {
                            // Unlisted domain codes are treated as follow-up turns. With a pending
                            // session they go to handleMultiTurnCommand, which re-dispatches that
                            // session; with none, the command fails and its own fail count goes
                            // up.
                            handleMultiTurnCommand(first);
                        } else {
                            handleFailedCommand(first);
                            first.incrementMsgFailCount();
                        }
                        break;
                }
            } else {
                handleFailedCommand(first);
            }
        } else {
            handleFailedCommand(first);
        }
    }

    /**
     * 执行多轮对话的后续命令。
     *
     * @param later 多轮中的后续命令。
     */
    private void handleMultiTurnCommand(VoiceCommand later) {
        LogUtil.i(TAG, "executeMuitlTimesCommand：" + later);

        // Works on currentSession, not on later; later supplies only its display text, so a
        // follow-up without parsed results still advances the stored session. currentSession must
        // be non-null here, since its results and state are read at once.
        Results results = currentSession.getResults();
        String display = later.getDisplayMsg();
        // The fail count is kept per step: when the stored state differs from the last one seen,
        // the count restarts at 0. Example: one failed name search at 202 leaves the count at 1; a
        // successful search then moves to 205, and the next turn resets the count, so one unclear
        // pick still gets a retry prompt instead of the give-up message.
        if (currentSession.getCommandState() != lastState) {
            currentSession.setMsgFailCount(0);
            lastState = currentSession.getCommandState();
        }
        // Each waiting state decides which field the user's words fill: 202 and 204 the recipient
        // name, 206 the message body, 601 the search keyword and 101 the callee name. States 207
        // and 501–503 keep the words only as display text for the handler to read, and other
        // states change nothing before re-dispatch.
        switch (currentSession.getCommandState()) {
            case 202:
                MessageObject messageObject = (MessageObject) results.getObject();
                messageObject.setName(display);
                results.setObject(messageObject);
                currentSession.setResults(results);
                currentSession.setDisplayMsg(display);
                break;
            case 206:
                MessageObject object = (MessageObject) results.getObject();
                object.setMsgBody(display);
                results.setObject(object);
                currentSession.setResults(results);
                currentSession.setDisplayMsg(display);
                break;
            case 204:
                MessageObject multiObject = (MessageObject) results.getObject();
                multiObject.setName(display);
                results.setObject(multiObject);
                // State 204 is folded into 202 once the name is stored, so handleContactSearch
                // runs the contact search for it.
                currentSession.setCommandState(202);
                currentSession.setResults(results);
                currentSession.setDisplayMsg(display);
                break;
            case 207:
                currentSession.setDisplayMsg(display);
                break;
            case 601:
                ContentCommand internet = (ContentCommand) results.getObject();
                internet.setContent(display);
                results.setObject(internet);
                currentSession.setResults(results);
                currentSession.setDisplayMsg(display);
                break;
            case 101:
                TelephoneObject callObject = (TelephoneObject) results.getObject();
                callObject.setName(display);
                results.setObject(callObject);
                currentSession.setResults(results);
                currentSession.setDisplayMsg(display);
                LogUtil.i(TAG, "preCommand：" + currentSession);
                break;
            case 501:
            case 502:
            case 503:
                currentSession.setDisplayMsg(display);
                break;
            default:
                break;
        }
        // Re-dispatching with the session's stored results sends this turn back to the handler
        // chosen on the first turn, which then reads the command state to pick its next step.
        dispatchCommand(currentSession, results);
    }

    /**
     * 执行语音指令。
     *
     * @param command 语音指令。
     */
    public void executeCommand(VoiceCommand command) {
        LogUtil.i(TAG, "executeCommand：" + command);
        // The recognized text is echoed as a source-3 chat item before any routing.
        showMessage(3, command.getDisplayMsg());

        Results results = command.getResults();
        if (results != null) {
            // With a pending session, a new command never starts a new flow: its display text and
            // any instruction are copied onto the stored session, which is then advanced. Without
            // a session, a known domain starts a fresh dispatch and anything else goes to the
            // server.
            if (currentSession != null) {
                currentSession.setDisplayMsg(command.getDisplayMsg());

                // Instruction intents become the session's instruction string, and "clear" is
                // stored as "refresh", so both clear the draft at state 207. A "select" is applied
                // only at states 102 and 205, where a contact list has been shown; at other states
                // the option is dropped.
                if ("instruction".equals(results.getDomain())) {
                    if ("select".equals(results.getIntent())) {
                        //次轮对话是联系人选择
                        int currentState = currentSession.getCommandState();
                        if (currentState == 102 || currentState == 205) {
                            InstructionCommand selectCommand = (InstructionCommand) results.getObject();
                            currentSession.setInstruction(selectCommand.getOption());
                            StatEventReportUtil.reportVaChooseContactByVoice();
                        }
                    } else if ("yes".equals(results.getIntent())) {
                        currentSession.setInstruction("yes");
                    } else if ("no".equals(results.getIntent())) {
                        currentSession.setInstruction("no");
                    } else if ("refresh".equals(results.getIntent())) {
                        currentSession.setInstruction("refresh");
                    } else if ("clear".equals(results.getIntent())) {
                        currentSession.setInstruction("refresh");
                    }
                }
                handleMultiTurnCommand(currentSession);
            } else if (Constant.InstructionCodes.categoryIds.containsKey(results.getDomain())) {
                dispatchCommand(command, results);
            } else {
                handleFailedCommand(command);
            }
        } else {
            if (currentSession != null) {
                currentSession.setDisplayMsg(command.getDisplayMsg());
                // With no parsed results, the raw command is passed only for its display text;
                // handleMultiTurnCommand still advances the stored session.
                handleMultiTurnCommand(command);
            } else {
                handleFailedCommand(command);
            }
        }
    }

    /**
     * 提示用户填写收信人。
     */
    private void promptFillName(VoiceCommand session) {
        // Reached at state 201, when no recipient was parsed. Moving to 202 makes the next
        // utterance fill the name and start the contact search.
        String text = context.getString(R.string.voice_msg_fill_name);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        session.setCommandState(202);
        currentSession = session;
    }

    /**
     * 第二轮询问内容提示：提示用户发送内容。
     */
    void promptFillContent(VoiceCommand session) {
        ContactEntity entity = session.getStaff();
        String name = entity.getName();
        // Search results can carry <em> highlight tags in names; they are stripped before display,
        // and a null name becomes empty. promptSendConfirm, sendMessage, applyNameToSession and
        // callSelectedContact strip names the same way.
        name = name == null ? "" : name.replace("<em>", "").replace("</em>", "");
        String text = String.format(context.getString(R.string.voice_msg_fill_content), name);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        // Besides the text prompt, a card with action code 14 carrying the recipient name is
        // posted on event 10000.
        VoiceChatItem<MessageEntry> item = new VoiceChatItem<>();
        MessageEntry entry = new MessageEntry();
        entry.setName(name);
        item.setId(1);
        item.setContent(entry);
        item.setSource(2);
        item.setActionCode(14);
        UIEvent.getInstance().sendWithObject(10000, item);

        // State 206 makes the next utterance the message body; handleContactSearch then moves on
        // to the send confirmation.
        session.setCommandState(206);
        currentSession = session;
    }

    /**
     * 准备第三轮会话：询问用户内容无误后发送
     */
    void promptSendConfirm(VoiceCommand session, String content) {
        // Shows the draft and the recipient on an action-15 card and sets state 207. The next yes,
        // no or refresh instruction then decides whether to send, cancel or re-enter the body.
        ContactEntity entity = session.getStaff();
        String name = entity.getName();
        name = name == null ? "" : name.replace("<em>", "").replace("</em>", "");
        String text = context.getString(R.string.voice_msg_send_for_sure);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        VoiceChatItem<MessageEntry> item = new VoiceChatItem<>();
        MessageEntry entry = new MessageEntry();
        entry.setContent(content);
        entry.setName(name);
        item.setId(1);
        item.setContent(entry);
        item.setSource(2);
        item.setActionCode(15);
        UIEvent.getInstance().sendWithObject(10000, item);

        session.setCommandState(207);
        currentSession = session;
    }

    /**
     * 联系人搜索结果大于1时，对结果进行展现
     */
    void promptMultiResult(VoiceCommand session, String msg) {
        // A non-empty msg was already parsed from the first utterance. Writing it into the body
        // here keeps it through the selection turn, so after a pick handleContactSearch goes
        // straight to the send confirmation.
        pending = true;
        List<ContactEntity> list = session.getResult();
        if (!TextUtils.isEmpty(msg)) {
            Results results = session.getResults();
            MessageObject object = (MessageObject) results.getObject();
            object.setMsgBody(msg);
            results.setObject(object);
            session.setResults(results);
        }
        //将搜索的结果集合传到ui.
        String text = context.getString(R.string.voice_search_person_multi_result_msg);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        // The whole result list goes to the UI on an action-13 card. State 205 then makes the next
        // spoken or tapped number choose from session.getResult().
        VoiceChatItem<SearchResultHolder> item = new VoiceChatItem<>();
        SearchResultHolder holder = new SearchResultHolder();
        holder.setSearchResults(list);
        item.setId(1);
        item.setContent(holder);
        item.setSource(2);
        item.setActionCode(13);
        UIEvent.getInstance().sendWithObject(10000, item);


        session.setCommandState(205);
        currentSession = session;
    }

    /**
     * 用户取消发送后，本次对话完成，将会话置空
     */
    private void cancelOperation() {
        // The cancel notice goes out on event 10002 instead of 10000. The method clears both the
        // session and the pending flag, which ends the flow.
        String text = context.getString(R.string.voice_msg_cancel_tips);
        VoiceCommandPresenter.getInstance().onInputChanged(text);

        VoiceChatItem<String> item = new VoiceChatItem<>();
        item.setId(1);
        item.setContent(text);
        item.setSource(1);
        item.setActionCode(11);
        UIEvent.getInstance().sendWithObject(10002, item);

        currentSession = null;
        pending = false;
    }

    /**
     * 用户在第三轮会话中 选择重新输入，提示用户在第二轮中补充详细信息。
     */
    private void repeatFillContent(VoiceCommand session) {
        // Re-enters the body prompt, which sets the state back to 206. The callers first clear the
        // old body with clearContent.
        promptFillContent(session);
    }

    /**
     * 用户确认无误，向服务端发送消息。
     */
    private void sendMessage(VoiceCommand session, String content) {
        ContactEntity entity = session.getStaff();
        String name = entity.getName();
        name = name == null ? "" : name.replace("<em>", "").replace("</em>", "");
        String text = context.getString(R.string.voice_sending_message);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        VoiceChatItem<MessageEntry> item = new VoiceChatItem<>();
        MessageEntry entry = new MessageEntry();
        entry.setContent(content);
        entry.setName(name);
        item.setId(1);
        item.setContent(entry);
        item.setSource(2);
        item.setActionCode(16);
        UIEvent.getInstance().sendWithObject(10000, item);

        // State 200 is set while the session is kept, so isFinish reports true and forwardToChat
        // skips opening the chat. The text goes to the recipient's uid through
        // MessageLogic.sendText with type argument 1.
        session.setCommandState(200);
        currentSession = session;
        long uid = session.getStaff().getUid();
        MessageLogic.getInstance().sendText(uid, 1, content);

        StatEventReportUtil.reportVaSendMsgDone();
    }

    /**
     * 清除话唠对象里的内容
     */
    private void clearContent(VoiceCommand session) {
        // Empties only the message body. The recipient stays on the session, so the re-entered
        // body goes to the same person.
        Results results = session.getResults();
        MessageObject object = (MessageObject) results.getObject();
        object.setMsgBody("");
        results.setObject(object);
        session.setResults(results);
    }

    /**
     * 将得到的姓名相关内容设置到为用户创建的话唠对象中。
     */
    VoiceCommand applyNameToSession(VoiceCommand session, String name) {
        // Writes the stripped name into the session's MessageObject and returns the same session
        // object it was given.
        name = name == null ? "" : name.replace("<em>", "").replace("</em>", "");
        Results results = session.getResults();
        MessageObject object = (MessageObject) results.getObject();
        object.setName(name);
        results.setObject(object);
        session.setResults(results);
        return session;
    }

    /**
     * 处理联系人搜索相关业务。
     */
    private void handleContactSearch(final VoiceCommand session) {
        StatEventReportUtil.reportVaSendMsgUsed();

        LogUtil.i(TAG, session.toString());
        // State machine for sending a message. Before the switch, an empty name at any state other
        // than 202 forces 201 (ask for the name), and a fresh command at state 0 with a name goes
        // straight to 202 (search). Example: an utterance parsed with name X and body "hi" arrives
        // at 0 and searches at once, while one with no name goes to 201.
        int currentState = session.getCommandState();

        MessageObject object = (MessageObject) session.getResults().getObject();
        final String name = object.getName();
        final String content = object.getMsgBody();
        final String instruction = session.getInstruction();
        if (currentState != 202 && TextUtils.isEmpty(name)) {
            currentState = 201;
            session.setCommandState(201);
        } else if (currentState == 0) {
            session.setCommandState(202);
            currentState = 202;
        }

        switch (currentState) {
            /* 预执行 */
            case 201:
                promptFillName(session);
                break;

            /* 搜索联系人 */
            case 202: {
                // Enterprise accounts that are corp employees scan local friends synchronously,
                // then query the enterprise directory; the callback merges both, so the next
                // prompt comes from the callback. Enterprise accounts that are not employees get
                // the security prompt and lose the session.
                if (isEnterpriseUser()) {
                    /* 企业用户 */
                    if (canUseEnterpriseSearch()) {
                        // 企业员工，才可调用内网
                        final List<ContactEntity> localResults = searchContacts(name);
                        PagedSearchCallback<ContactEntity> callback =
                                new PagedSearchCallback<ContactEntity>() {
                                    @Override
                                    public void onSearchResult(String qyery, List<ContactEntity> outerResults, int count, int status) {
                                        // The merged list decides the step: one contact is chosen
                                        // at once, several are listed (state 205), and none counts
                                        // as a failed search at 202. With one contact and no body
                                        // yet, the stored name is replaced by the matched
                                        // contact's name before the body prompt.
                                        List<ContactEntity> results = mergeResults(localResults, outerResults);
                                        if (results != null && results.size() != 0) {
                                            session.setResult(results);
                                            if (results.size() == 1) {
                                                ContactEntity result = results.get(0);
                                                session.setStaff(result);
                                                if (TextUtils.isEmpty(content)) {
                                                    applyNameToSession(session, result.getName());
                                                    promptFillContent(session);
                                                } else {
                                                    promptSendConfirm(session, content);
                                                }
                                            } else {
                                                promptMultiResult(session, content);
                                            }
                                        } else {
                                            promptSearchFailure(session, name);
                                        }
                                    }

                                    @Override
                                    public void onSearchFailed(String qyery, int count, int status, int msg, int msgId) {
                                        // When the directory request fails, the local matches
                                        // alone decide the step in the same way, so local friends
                                        // can still be reached.
                                        if (localResults != null && localResults.size() != 0) {
                                            if (localResults.size() == 1) {
                                                session.setResult(localResults);
                                                ContactEntity result = localResults.get(0);
                                                session.setStaff(result);
                                                if (TextUtils.isEmpty(content)) {
                                                    applyNameToSession(session, result.getName());
                                                    promptFillContent(session);
                                                } else {
                                                    promptSendConfirm(session, content);
                                                }
                                            } else {
                                                session.setResult(localResults);
                                                promptMultiResult(session, content);
                                            }
                                        } else {
                                            promptSearchFailure(session, name);
                                        }
                                    }
                                };
                        CorpuserSearchLogic.getInstance().searchCorpusersBasic(name, callback);
                    } else {
                        promptSecurityVerify(session);
                        break;
                    }
                } else {
                    /* 纯个人用户 */
                    List<ContactEntity> results = searchContacts(name);
                    // Personal accounts use only the local friend scan, with the same one, many or
                    // none outcomes.
                    if (results == null || results.size() == 0) {
                        promptSearchFailure(session, name);
                    } else if (results.size() == 1) {
                        //符合条件的只有一个人。
                        session.setResult(results);
                        ContactEntity result = results.get(0);
                        session.setStaff(result);
                        if (TextUtils.isEmpty(content)) {
                            applyNameToSession(session, result.getName());
                            promptFillContent(session);
                        } else {
                            promptSendConfirm(session, content);
                        }
                    } else {
                        session.setResult(results);
                        promptMultiResult(session, content);
                    }
                }
            }
            break;

            case 205:
                // 按序号从多个结果中选择联系人
                LogUtil.i(TAG, "instruction:" + instruction);
                if (TextUtils.isEmpty(instruction)) {
                    promptSearchFailure(session, null);
                } else {
                    // Selection by number: the instruction must be digits only and within 1..size.
                    // Example: with three results, "3" picks result.get(2), while "4", "0" or a
                    // word go to promptSearchFailure, which allows one retry before giving up.
                    if (TextUtils.isDigitsOnly(instruction)) {
                        int index = Integer.valueOf(instruction);
                        List<ContactEntity> result = session.getResult();
                        if (index >= 1 && index <= result.size()) {
                            index--;
                            session.setStaff(result.get(index));
                            if (TextUtils.isEmpty(content)) {
                                promptFillContent(session);
                            } else {
                                promptSendConfirm(session, content);
                            }
                        } else {
                            promptSearchFailure(session, null);
                        }
                    } else {
                        promptSearchFailure(session, null);
                    }
                }
                break;
            case 206: {
                // The body spoken at state 206 was already written into the MessageObject by
                // handleMultiTurnCommand. The name is written again, stripped, and the send
                // confirmation follows.
                applyNameToSession(session, name);
                promptSendConfirm(session, content);
                break;
            }
            case 207: {
                // At 207 the instruction decides: "no" cancels and "yes" sends the body.
                // "refresh", or a display text equal to the literal below, clears the body and
                // asks again, and anything else counts as a failed turn.
                if ("no".equals(instruction)) {
                    cancelOperation();
                } else if ("yes".equals(instruction)) {
                    sendMessage(session, content);
                } else if ("refresh".equals(instruction)) {
                    clearContent(session);
                    repeatFillContent(session);
                } else if ("重新输入".equals(session.getDisplayMsg())) {
                    clearContent(session);
                    repeatFillContent(session);
                } else {
                    promptSearchFailure(session, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 搜索失败，针对不同条件再进行一次会话。
     */
    void promptSearchFailure(VoiceCommand session, String name) {

        // The count is raised before the check, so the first failure at a step gives a retry
        // prompt and the second ends the session. Example: 0 becomes 1 and the retry text is
        // shown; the next failure at the same step makes it 2, which is above 1, so the session is
        // dropped. At states other than 202, 205 and 207 only the count changes.
        session.incrementMsgFailCount();
        int state = session.getCommandState();

        switch (state) {
            case 202: {
                if (session.getMsgFailCount() > 1) {
                    String text = context.getString(R.string.twice_fail);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = null;
                    pending = false;
                } else {
                    // At 202 the retry text includes the name that matched nothing; at 205 and 207
                    // a generic could-not-understand prompt is used.
                    String text = String.format(context.getString(R.string.voice_search_person_no_result_msg), name);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = session;
                }
                break;
            }
            case 205: {
                if (session.getMsgFailCount() > 1) {
                    String text = context.getString(R.string.twice_fail);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = null;
                    pending = false;
                } else {
                    String text = context.getString(R.string.voice_can_not_understand);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = session;
                }
                break;
            }
            case 207: {
                if (session.getMsgFailCount() > 1) {
                    String text = context.getString(R.string.twice_fail);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = null;
                    pending = false;
                } else {
                    String text = context.getString(R.string.voice_can_not_understand);
                    VoiceCommandPresenter.getInstance().onInputChanged(text);
                    showMessage(1, text);
                    currentSession = session;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理电话相关需求
     */
    private void handleCallContact(final VoiceCommand first) {
        StatEventReportUtil.reportVaPhoneCallUsed();
        int currentState = first.getCommandState();
        Results results = first.getResults();
        TelephoneObject object = (TelephoneObject) results.getObject();
        final String name = object.getName();

        /* 如果从语料中解析得到的用户信息为空，则向用户询问联系人相关信息 */
        if (TextUtils.isEmpty(name)) {
            String number = object.getNumber();
            if (!TextUtils.isEmpty(number)) {
                makePhoneCall(first, number);
            } else {
                promptTelFillName(first);
            }
        } else {
            // State 102 means a contact list was shown. The instruction is read as a one-based
            // index and checked against the list, as in the message flow.
            if (currentState == 102) {
                /* 电话号码选择 */
                List<ContactEntity> list = first.getResult();
                String instruction = first.getInstruction();
                LogUtil.i(TAG, "instruction:" + instruction);
                if (TextUtils.isEmpty(instruction)) {
                    promptPhoneSearchFailure(first, name);
                } else {
                    if (TextUtils.isDigitsOnly(instruction)) {
                        int index = Integer.parseInt(instruction);
                        if (index >= 1 && index <= list.size()) {
                            index--;
                            ContactEntity entity = list.get(index);
                            first.setStaff(entity);
                            selectContactAndCall(first, entity);
                        } else {
                            promptPhoneSearchFailure(first, name);
                        }
                    } else {
                        promptPhoneSearchFailure(first, name);
                    }
                }
            } else {
                // The name search follows the same enterprise or local split as the message flow.
                // One match calls at once and several set state 102 through
                // promptMultiResultPhone. None sets 101 before promptPhoneSearchFailure, so the
                // retry prompt names the person and the next utterance fills the name again.
                if (isEnterpriseUser()) {
                    if (canUseEnterpriseSearch()) {
                        final List<ContactEntity> localResults = searchContacts(name);
                        PagedSearchCallback<ContactEntity> callback =
                                new PagedSearchCallback<ContactEntity>() {
                                    @Override
                                    public void onSearchResult(String qyery, List<ContactEntity> outerResults, int count, int status) {
                                        List<ContactEntity> results = mergeResults(localResults, outerResults);

                                        if (results != null && results.size() != 0) {
                                            first.setResult(results);

                                            if (results.size() == 1) {
                                                ContactEntity result = results.get(0);
                                                first.setStaff(result);
                                                selectContactAndCall(first, result);
                                            } else {
                                                promptMultiResultPhone(first);
                                            }
                                        } else {
                                            first.setCommandState(101);
                                            promptPhoneSearchFailure(first, name);
                                        }
                                    }

                                    @Override
                                    public void onSearchFailed(String qyery, int count, int status, int msg, int msgId) {
                                        if (localResults == null || localResults.size() == 0) {
                                            first.setCommandState(101);
                                            promptPhoneSearchFailure(first, name);
                                        } else if (localResults != null && localResults.size() == 1) {
                                            ContactEntity result = localResults.get(0);
                                            first.setStaff(result);
                                            selectContactAndCall(first, localResults.get(0));
                                            // setResult runs after selectContactAndCall, but it
                                            // writes to the command object itself, so the list is
                                            // recorded even when the call has already cleared
                                            // currentSession.
                                            first.setResult(localResults);
                                        } else {
                                            first.setResult(localResults);
                                            promptMultiResultPhone(first);
                                        }
                                    }
                                };
                        CorpuserSearchLogic.getInstance().searchCorpusersBasic(name, callback);
                    } else {
                        promptSecurityVerify(first);
                    }
                } else {
                    List<ContactEntity> result = searchContacts(name);
                    if (result != null && result.size() != 0) {
                        if (result.size() == 1) {
                            ContactEntity entity = result.get(0);
                            first.setStaff(entity);
                            selectContactAndCall(first, entity);
                            first.setResult(result);
                        } else {
                            first.setResult(result);
                            promptMultiResultPhone(first);
                        }
                    } else {
                        first.setCommandState(101);
                        promptPhoneSearchFailure(first, name);
                    }
                }
            }
        }
    }

    /**
     * 提示用户进行安全验证，并结束会话。
     */
    void promptSecurityVerify(VoiceCommand session) {
        String response = context.getString(R.string.security_verify);
        // Shows the security-verify text, passes it to the presenter through attachCallback with
        // an empty listener, and drops the session.
        showMessage(1, response);
        VoiceCommandPresenter.getInstance().attachCallback(response, new CommandListener() {
        });
        currentSession = null;
    }

    /**
     * 第一轮对话用户没有说明喊什么人，提示用户补充信息。
     */
    private void promptTelFillName(VoiceCommand session) {
        String text = context.getString(R.string.voice_tel_fill_name);
        showMessage(1, text);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        /*给对应的call 附上相应的状态*/
        session.setCommandState(101);
        currentSession = session;
    }

    /**
     * 根据解析或者搜索结果，提示对应的搜索结果。
     */
    void promptMultiResultPhone(VoiceCommand session) {
        // Posts the same action-13 list card as promptMultiResult, but state 102 sends the next
        // number to handleCallContact instead of the message flow.
        pending = true;
        List<ContactEntity> list = session.getResult();
        String text = context.getString(R.string.voice_search_person_multi_result_phone);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        VoiceChatItem<SearchResultHolder> item = new VoiceChatItem<>();
        SearchResultHolder holder = new SearchResultHolder();
        holder.setSearchResults(list);
        item.setId(1);
        item.setContent(holder);
        item.setSource(2);
        item.setActionCode(13);
        UIEvent.getInstance().sendWithObject(10000, item);

        session.setCommandState(102);
        currentSession = session;
    }

    /**
     * 直接拨打解析得到的号码。
     */
    private void makePhoneCall(VoiceCommand session, String number) {
        String text;
        try {
            // The dialled number is formatted into the calling text. If placing the call throws
            // SecurityException, the no-permission text is used instead, and either way the
            // session ends with state 100.
            text = String.format(context.getString(R.string.voice_calling), number);
            SystemIntentUtil.callNumber(context, number);
            StatEventReportUtil.reportVaPhoneCallDone();
        } catch (SecurityException e) {
            text = "没有权限";
        }
        session.setCommandState(100);
        showMessage(1, text);
        VoiceCommandPresenter.getInstance().onInputChanged(text);

        currentSession = null;
    }

    /**
     * 确认打电话的操作
     */
    void selectContactAndCall(VoiceCommand session, ContactEntity entity) {
        session.setStaff(entity);
        // The session becomes current before the phone check, because callSelectedContact reads
        // currentSession. With no mobile number only a user-info request is made and the session
        // stays current, so a later callSelectedContact call can finish the dial.
        currentSession = session;
        String phone = entity.getMobile();

        if (TextUtils.isEmpty(phone)) {
            ContactManager.getInstance().requestUserInfo(entity.getUid());
            LogUtil.i(TAG, "电话信息：" + phone);
        }

        if (!TextUtils.isEmpty(phone)) {
            callSelectedContact();
        }
    }

    /**
     * 向确定电话号码以后，打电话。
     */
    public void callSelectedContact() {
        // Completes the call for the current session. The mobile number is tried first, then the
        // phone of the friend record from ContactManager. Event 10001 is sent and the session
        // dropped whether or not a call was placed.
        if (currentSession != null && currentSession.getStaff() != null) {
            ContactEntity entity = currentSession.getStaff();
            String name = entity.getName();
            name = name == null ? "" : name.replace("<em>", "").replace("</em>", "");
            String phone = entity.getMobile();
            /* 如果之前没有获得到对应的电话信息，将再次尝试获取。 */
            if (TextUtils.isEmpty(phone)) {
                Friend friend = ContactManager.getInstance().getContactById(entity.getUid());
                phone = friend.getPhone();
            }
            String text;
            // With no number from either source, the user is told the contact has no phone; a
            // SecurityException from the dial gives the no-permission text.
            if (TextUtils.isEmpty(phone)) {
                text = "该联系人没有电话信息";
            } else {
                try {
                    text = String.format(context.getString(R.string.voice_calling), name);
                    SystemIntentUtil.callNumber(context, phone);
                    StatEventReportUtil.reportVaPhoneCallDone();
                } catch (SecurityException e) {
                    text = "没有权限";
                }
            }
            VoiceCommandPresenter.getInstance().onInputChanged(text);
            showMessage(1, text);
            UIEvent.getInstance().send(10001);

            currentSession = null;
        }
    }

    /**
     * 搜索不到要找的人时，提出提示。
     */
    void promptPhoneSearchFailure(VoiceCommand session, String name) {
        // Same two-strike rule as promptSearchFailure. At state 102 the retry is a generic
        // could-not-understand prompt; at any other state it names the person not found. The
        // second failure drops the session.
        session.incrementMsgFailCount();
        int state = session.getCommandState();
        if (state == 102) {
            if (session.getMsgFailCount() > 1) {
                String text = context.getString(R.string.twice_fail);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = null;
            } else {
                String text = context.getString(R.string.voice_can_not_understand);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = session;
            }
        } else {
            if (session.getMsgFailCount() > 1) {
                String text = context.getString(R.string.twice_fail);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = null;
            } else {
                String text = String.format(context.getString(R.string.voice_search_person_no_result_phone), name);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = session;
            }
        }
    }

    /**
     * 构建会议请求链接。
     *
     * @param url     从parse服务返回的请求链接。
     * @param session 当前会话。
     * @param params  命令中参数。
     */
    private String buildRequestUrl(String url, VoiceCommand session, JSONObject params) {
        String expectParamName;
        if (params == null) {
            /* 创建参数对象 */
            params = new JSONObject();
        }
        // Two modes, chosen by session.getParam(). With an expected parameter name from an earlier
        // server reply, the user's display text becomes that query parameter on the normalized
        // URL, and any JSON collected so far is added as expected_params. Example: param "room"
        // and display text "A1" give normalizedUrl + "?room=A1". Without a name, the URL is
        // returned unchanged and its query is only parsed into the session.
        expectParamName = session.getParam();
        String normalizedUrl = StringUtil.normalizeUrl(url);

        if (expectParamName != null) {
            try {
                // URLEncoder does form encoding, so spaces become "+". UTF-8 is a standard charset
                // on every Java platform, so the catch is not expected to run.
                url = normalizedUrl + "?" + expectParamName + "=" + URLEncoder.encode(session.getDisplayMsg(), "UTF-8");
                if (session.getJsonObject() != null) {
                    url = url + "&expected_params=" + URLEncoder.encode(session.getJsonObject().toString(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // 这个地方基本不会出现。
                e.printStackTrace();
            }
            try {
                // The answer is put in after the URL is built. This round it travels only as its
                // own query parameter; the stored JSON carries it in expected_params on the next
                // round.
                params.put(expectParamName, session.getDisplayMsg());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            session.setJsonObject(params);
        } else {
            applyUrlParams(url, session);
        }
        return url;
    }

    /**
     * 遍历url中的请求链接。
     *
     * @param url 请求参数。
     * @param session 当前会话。
     */
    private void applyUrlParams(String url, VoiceCommand session) {
        Map<String, String> params;
        /** 从PARSE 返回的字段里拆分出请求参数和请求字段列表 */
        params = StringUtil.parseQueryParams(url);
        /** 获取到的具体的请求参数 */
        String expectParams = params.remove("expected_params");
        if (expectParams != null) {
            try {
                expectParams = URLDecoder.decode(expectParams, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                JSONObject json = new JSONObject(expectParams);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key);
                    String valueDecode = value;
                    // setParam is called for every key, so the session's expected parameter name
                    // ends up as the last key visited. JSON values are stored as given, without a
                    // second decode.
                    session.setParam(key);
                    try {

                        if (session.getJsonObject() != null) {
                            session.getJsonObject().put(key, valueDecode);
                        } else {
                            /* 创建参数对象 */
                            JSONObject object = new JSONObject();
                            object.put(key, valueDecode);
                            session.setJsonObject(object);
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "json error!", e);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "createUrl error!", e);
                    }
                }
            } catch (JSONException e) {
                // If expected_params is not valid JSON it is skipped, and the remaining query
                // parameters are still copied.
                e.printStackTrace();
            }

        }

        Iterator<String> keySet = params.keySet().iterator();
        while (keySet.hasNext()) {
            String key = keySet.next();
            String value = params.get(key);
            String valueDecode = value;
            try {
                // If decoding fails, the raw value is kept.
                valueDecode = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            session.setParam(key);
            try {

                if (session.getJsonObject() != null) {
                    session.getJsonObject().put(key, valueDecode);
                } else {
                    /* 创建参数对象 */
                    JSONObject object = new JSONObject();
                    object.put(key, valueDecode);
                    session.setJsonObject(object);
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "json error!", e);
            } catch (Exception e) {
                LogUtil.e(TAG, "createUrl error!", e);
            }
        }
    }

    /**
     * 执行预定会议室指令。
     *
     * @param command 当前命令。
     */
    private void executeMeeting(VoiceCommand command) {
        StatEventReportUtil.reportVaOrderMeetingRoomUsed();
        Results results = command.getResults();
        if (results != null) {
            CustomInstructionCommand customize = (CustomInstructionCommand) results.getObject();
            // The answer of the custom instruction is the request URL, and buildRequestUrl adds
            // the user's reply when the dialog is under way. The request goes out with no form
            // map, so all data travels in the URL.
            String text = buildRequestUrl(customize.getAnswer(), command, command.getJsonObject());
            LogUtil.i(TAG, "请求：" + text);
            results.setObject(customize);
            command.setResults(results);
            // 需要发送一次网络请求
            requestDispatch(command, text, null);
        } else {
            LogUtil.e(TAG, "executeMeeting results is null");
        }
    }

    /**
     * 向服务端发送指令请求，并处理回执。
     *
     * @param command 当前会话指令。
     */
    private void requestDispatch(final VoiceCommand command, String url, Map<String, String> map) {
        // Posts asynchronously. In receive, a reply that does not parse as a MeetingCommand is
        // dropped; in fail, only status 413 is acted on, with the security prompt, and other
        // failures leave the session as it is.
        HttpClientManager.getInstance().postFormAsync(url, map, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                MeetingCommand meeting = CommandFactory.parseMeetingCommand(response);
                if (meeting == null) {
                    return;
                }
                handleServerResponse(meeting, command);
            }

            @Override
            public void fail(int statusCode, String response) {
                if (statusCode == 413) {
                    promptSecurityVerify(command);
                }
            }
        });
    }

    /**
     * 处理server端的回执。
     */
    void handleServerResponse(MeetingCommand meeting, VoiceCommand command) {
        if (meeting != null) {
            String name = meeting.getParam();
            int status = meeting.getErrorCode();
            // The param named by the server becomes the session's expected parameter for
            // buildRequestUrl on the next turn. Example: a 210 reply naming "time" keeps the
            // command current; the user's next words pass through handleMultiTurnCommand and
            // dispatchCommand back to executeMeeting, which then sends "?time=" plus those words.
            command.setParam(name);
            String type = meeting.getResultType();
            String desc = meeting.getDesc();
            String tts = meeting.getTtsText();
            // The spoken text falls back to the description when the server gives no TTS text.
            if (TextUtils.isEmpty(tts)) {
                tts = desc;
            }
            // "webview" adds an action-18 link card with the URL. "text" shows and speaks the
            // text. "url" shows the description and hands the TTS text to attachCallback. Any
            // other type shows nothing.
            if ("webview".equals(type)) {
                // 跳转h5页面
                showMessage(1, desc);
                VoiceCommandPresenter.getInstance().onInputChanged(tts);
                showLinkMessage(2, meeting.getUrl());
            } else if ("text".equals(type)) {
                // 输出文本
                showMessage(1, desc);
                VoiceCommandPresenter.getInstance().onInputChanged(tts);
            } else if ("url".equals(type)) {
                // 给出链接
                showMessage(1, desc);
                VoiceCommandPresenter.getInstance().attachCallback(tts, new CommandListener() {
                });
            }

            // Status 200, 400 and 500 end the dialog, and 210 keeps this command as the session so
            // the next utterance continues it. Any other status leaves currentSession as it was.
            switch (status) {
                case 200:
                    currentSession = null;
                    break;
                /* 多轮对话继续，保留当前会话 */
                case 210:
                    currentSession = command;
                    break;
                case 400:
                    LogUtil.i(TAG, "服务器错误");
                    currentSession = null;
                    break;
                case 500:
                    LogUtil.i(TAG, "服务器错误");
                    currentSession = null;
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 执行网络搜索。
     *
     * @param session 当前会话。
     */
    private void executeSearchWeb(VoiceCommand session) {
        StatEventReportUtil.reportVaSearchUsed();
        ContentCommand content = (ContentCommand) session.getResults().getObject();
        String keyword = content.getContent();
        // A non-empty keyword opens the search URL, URI-encoded, through WebAppUtils and ends the
        // session. The first miss asks for a keyword and sets state 601, so the next utterance is
        // written into the ContentCommand and re-dispatched here; a second miss gives up.
        if (!TextUtils.isEmpty(keyword)) {
            StatEventReportUtil.reportVaSearchDone();
            WebAppUtils.openAppUrl(context, "http://m.baidu.com/s?word=" + Uri.encode(keyword));
            String text = String.format(context.getString(R.string.voice_search), keyword);
            showMessage(1, text);
            currentSession = null;
        } else {
            session.incrementMsgFailCount();
            if (session.getMsgFailCount() > 1) {
                String text = context.getString(R.string.twice_fail);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = null;
            } else {
                String text = context.getString(R.string.voice_search_no_content);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                session.setCommandState(601);
                currentSession = session;
            }
        }
    }

    /**
     * 打开APP.
     *
     * @param command 当前命令。
     */
    private void executeOpenApp(VoiceCommand command) {
        CustomInstructionCommand customize = (CustomInstructionCommand) command.getResults().getObject();
        String appName = customize.getAnswer();
        long corpId = AccountUtil.getInstance().getCorpId();
        // The answer is used as a package name. The lookup first uses the current corp id; if that
        // finds nothing and the corp id is above 0, it retries with corp id 0. A found app is
        // started by agent id and type, otherwise the no-app text is shown; the session always
        // ends.
        EappEntity eappEntity = EappLogic.getInstance().getEappByPackage(appName, corpId);
        String toast;
        if (eappEntity == null) {
            if (corpId > 0) {
                eappEntity = EappLogic.getInstance().getEappByPackage(appName, 0L);
            }
            if (eappEntity == null) {
                toast = context.getString(R.string.voice_no_app);
            } else {
                StatEventReportUtil.reportVaOpenApp();
                toast = String.format(context.getString(R.string.voice_open_app), appName);
                EappLogic.getInstance().startEappByMenuType(context, eappEntity.getAgentId(), String.valueOf(eappEntity.getType()), null);
            }
        } else {
            StatEventReportUtil.reportVaOpenApp();
            toast = String.format(context.getString(R.string.voice_open_app), appName);
            EappLogic.getInstance().startEappByMenuType(context, eappEntity.getAgentId(), String.valueOf(eappEntity.getType()), null);
        }

        showMessage(1, toast);
        currentSession = null;
    }


    /**
     * 创建OATask
     */
    private void executeCreateTask(VoiceCommand session) {
        //默认接收者为自己
        ScheduleCommand schedule = (ScheduleCommand) session.getResults().getObject();
        // ScheduleCommand supplies type, date, time, title and interval. The only recipient is the
        // current user, built from the logged-in account, and the task starts now.
        String type = schedule.getType();
        String date = schedule.getData();
        String time = schedule.getTime();
        String title = schedule.getEvent();
        int delay = schedule.getInterval();

        OATask task = new OATask();
        task.recipients = new ArrayList<>();
        task.title = title;
        task.description = null;
        ContactsSelectSort contactsSelectSort = new ContactsSelectSort();
        contactsSelectSort.setBaiduId(AccountUtil.getInstance().getNowUser().account);
        contactsSelectSort.setHeadMd5(AccountUtil.getInstance().getNowUser().head);
        contactsSelectSort.setFriendId(AccountUtil.getInstance().getNowUser().imid);
        contactsSelectSort.setDisplayName(AccountUtil.getInstance().getNowUser().getDisplayName());
        List<ContactsSelectSort> users = new ArrayList<>();
        users.add(contactsSelectSort);
        task.recipients.addAll(users);
        task.extraInt7 = users.size();
        task.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        task.src = 1;
        task.target = 1;
        task.chatType = 3;
        task.chatTarget = AccountUtil.getInstance().getImid();
        task.cbdTarget = AccountUtil.getInstance().getUid();

        task.startTime = System.currentTimeMillis();
        task.status = -1;

        // "absolute" parses date and time with the pattern yyyy-MM-dd HH:mm:ss as the due time.
        // "relative" adds the interval in seconds to now; example: 600 gives a due time ten
        // minutes ahead, shown as its date and HH:mm:ss. Any other type is posted to the server
        // and no task is created.
        if ("absolute".equalsIgnoreCase(type)) {

            task.endTime = DateUtils.parseDate(date + " " + time, "yyyy-MM-dd HH:mm:ss").getTime();
            OATaskLogic.getInstance().createTask(task);
            showTodoCreated(date, time, title);

        } else if ("relative".equalsIgnoreCase(type)) {
            // The 1000L makes the multiplication long, so a large interval does not overflow int
            // before it is added.
            task.endTime = delay * 1000L + System.currentTimeMillis();
            Date newTime = new Date(task.endTime);
            String day = DateUtils.dateToString(newTime, "yyyy-MM-dd");
            String secondTime = DateUtils.dateToString(newTime, "HH:mm:ss");
            OATaskLogic.getInstance().createTask(task);
            showTodoCreated(day, secondTime, title);
        } else {
            handleFailedCommand(session);
        }
        // The session is cleared after all three branches, including after handleFailedCommand has
        // posted the command.
        currentSession = null;
    }

    /**
     * 显示创建的待办信息
     */
    private void showTodoCreated(String date, String time, String title) {
        // After the spoken confirmation, posts an action-12 card with the to-do's date, time and
        // title.
        StatEventReportUtil.reportVaTodo();
        String text = context.getString(R.string.voice_create_todo);
        VoiceCommandPresenter.getInstance().onInputChanged(text);
        showMessage(1, text);

        VoiceChatItem<TodoEntry> item = new VoiceChatItem<>();
        TodoEntry entry = new TodoEntry();
        entry.setDate(date);
        entry.setTime(time);
        entry.setTitle(title);
        item.setId(1);
        item.setContent(entry);
        item.setSource(2);
        item.setActionCode(12);
        UIEvent.getInstance().sendWithObject(10000, item);
    }

    /**
     * 在聊天页面输出消息。
     *
     * @param link 输出的链接。
     */
    private void showLinkMessage(int type, String link) {
        // Link cards use action 18 on event 10000; type becomes the item source.
        VoiceChatItem<String> voiceChatItem = new VoiceChatItem<>();
        voiceChatItem.setId(1);
        voiceChatItem.setContent(link);
        voiceChatItem.setSource(type);
        voiceChatItem.setActionCode(18);
        UIEvent.getInstance().sendWithObject(10000, voiceChatItem);
    }

    /**
     * 语音识别过程中产生的结果展示
     *
     * @param tips 语音识别过程中产生的结果展示。
     */
    public void showMessage(int type, String tips) {
        // Shows text in the chat list without passing it to the presenter. type becomes the item
        // source: callers use 1 for prompts and 3 to echo recognized input.
        VoiceChatItem<String> voiceChatItem = new VoiceChatItem<>();
        voiceChatItem.setId(1);
        voiceChatItem.setContent(tips);
        voiceChatItem.setSource(type);
        voiceChatItem.setActionCode(11);
        UIEvent.getInstance().sendWithObject(10000, voiceChatItem);
    }

    public void showMessageOrFail(int type, String tips) {
        if (currentSession != null) {
            // Counts a failure against the current session before showing the text. On the second
            // failure the twice_fail text replaces tips and the session is dropped. With no
            // session, tips are always shown and passed to the presenter.
            currentSession.incrementMsgFailCount();
            if (currentSession.getMsgFailCount() > 1) {
                String text = context.getString(R.string.twice_fail);
                VoiceCommandPresenter.getInstance().onInputChanged(text);
                showMessage(1, text);
                currentSession = null;
                return;
            }
        }
        VoiceCommandPresenter.getInstance().onInputChanged(tips);
        VoiceChatItem<String> voiceChatItem = new VoiceChatItem<>();
        voiceChatItem.setId(1);
        voiceChatItem.setContent(tips);
        voiceChatItem.setSource(type);
        voiceChatItem.setActionCode(11);
        UIEvent.getInstance().sendWithObject(10000, voiceChatItem);
    }

    /**
     * 当前是否企业用户
     */
    private boolean isEnterpriseUser() {
        UserAccount account = AccountUtil.getInstance().getNowUser();
        // A null account counts as personal; any corp id above 0 makes the user an enterprise
        // user.
        return account != null && account.getCorpId() > 0;
    }

    /**
     * 检测当前用户是否可以发起企业搜索。
     * <p/>
     * 非企业员工不做搜索。
     *
     * @return true：可以搜索，false：不可以搜索
     */
    private boolean canUseEnterpriseSearch() {
        UserAccount account = AccountUtil.getInstance().getNowUser();
        // The corp check short-circuits, so isCorpEmployee is reached only for an account that has
        // a corp id.
        return isEnterpriseUser()
                && account.isCorpEmployee();
    }

    /**
     * 发起搜索
     *
     * @param query 用户输入的没有任何过滤的原始关键词。
     */
    private List<ContactEntity> searchContacts(String query) {
        // An empty query gives null. Queries longer than 50 chars are cut to 50 to fit the fixed
        // 51-slot, zero-terminated arrays.
        int size = query.length();
        List<ContactEntity> result;
        if (size == 0) {
            result = null;
        } else if (!CommonUtils.containsCjk(query) && query.length() < 1) {
            result = null;
        } else {
            if (size > 50) {
                query = query.substring(0, 50);
            }
            List<Friend> friends = ContactManager.getInstance().queryFriends(null, null, null);
            // 以0结尾的关键词码点数组，用于匹配好友信息
            int[] match_word = new int[51];
            byte[] match_pyt = new byte[50];
            int len = query.length();
            int si = 0;
            while (si < len) {
                match_word[si] = query.codePointAt(si);
                si++;
            }
            match_word[si] = 0;
            if (friends == null || friends.size() <= 0) {
                result = null;
            } else {
                result = new ArrayList<>();
                size = friends.size();
                for (int i = 0; i < size; i++) {
                    Friend entry = friends.get(i);
                    // The user's own account is skipped, so they are never offered as a recipient.
                    if (entry.imId == AccountUtil.getInstance().getImid()) {
                        continue;
                    }
                    String loginName = entry.loginName;
                    String pinyin = entry.pinyin;
                    String fullPinyin = entry.getFullPinyin();
                    String displayName = entry.displayName;
                    int intoResult = 0;
                    // Fields are tried in this order: login name, display name, full pinyin, then
                    // short pinyin. A nonzero return from sendPacketSimple counts as a hit, and no
                    // later field is tried after one.
                    if (StringUtil.isNotBlank(loginName)) {
                        intoResult = NetRequestUtils.sendPacketSimple(toCodePoints(loginName), match_word,
                                match_pyt);
                    }
                    if (intoResult == 0 && StringUtil.isNotBlank(displayName)) {
                        intoResult = NetRequestUtils.sendPacketSimple(toCodePoints(displayName), match_word,
                                match_pyt);
                    }
                    if (intoResult == 0 && StringUtil.isNotBlank(fullPinyin)) {
                        intoResult = NetRequestUtils.sendPacketSimple(toCodePoints(fullPinyin), match_word, match_pyt);
                    }
                    if (intoResult == 0 && StringUtil.isNotBlank(pinyin)) {
                        intoResult = NetRequestUtils.sendPacketSimple(toCodePoints(pinyin), match_word, match_pyt);
                    }
                    // Only friends with valid flag 1 are returned. Both uid and corp id of the
                    // result are set to the friend's imId, and the phone fills both phone and
                    // mobile, which selectContactAndCall reads.
                    if (intoResult != 0 && entry.getValidFlag() == 1) {
                        ContactEntity contact = new ContactEntity();
                        contact.setId(entry.getId());
                        contact.setName(entry.getName());
                        String phone = entry.getPhone();
                        contact.setPhone(phone);
                        contact.setMobile(phone);
                        contact.setEmail(entry.getEmail());
                        contact.setHeadMd5(entry.headMd5);
                        contact.setCorpId(entry.imId);
                        contact.setUid(entry.imId);
                        result.add(contact);

                        LogUtil.i(TAG, "找到的好友信息" + entry.toString());
                        LogUtil.i(TAG, "生成的结果对象信息" + contact.toString());
                    }
                }
            }
        }

        // Returns null instead of an empty list for an empty query or no friends, so callers check
        // for both null and size 0.
        return result;
    }

    /**
     * 将本地字符串转换为Unicode码点的整型数组。
     *
     * @param str 要转换的字符串。
     * @return 长度为51、以0结尾的数组；最多转换前50个字符。
     */
    private int[] toCodePoints(String str) {
        // Same layout as match_word in searchContacts: up to 50 code points, then 0. Example:
        // "abc" gives codes[0..2] = 97, 98, 99 and codes[3] = 0.
        int[] codes = new int[51];
        int len = str.length();
        if (len > 50) {
            len = 50;
        }
        int i = 0;
        while (i < len) {
            codes[i] = str.codePointAt(i);
            i++;
        }
        codes[i] = 0;
        return codes;
    }

    /**
     * 合并本地与企业搜索结果，最多保留10条。
     */
    List<ContactEntity> mergeResults(List<ContactEntity> local, List<ContactEntity> remote) {
        List<ContactEntity> result;
        // If remote is null, local is returned when it is non-empty and null otherwise. If local
        // is empty, remote is returned as is.
        if (remote == null) {
            // 如果没有远程数据，则只以本地存在的数据返回
            result = (local != null && local.size() > 0) ? local : null;
        } else {
            if (local == null || local.size() == 0) {
                result = remote;
            } else {
                LogUtil.i(TAG, 1 + local.toString());
                // local is changed in place: it goes through CollectionUtil.removeAllOf with
                // remote, then remote is appended, so remote entries follow the remaining local
                // ones. This is the same list object the search callbacks captured as
                // localResults.
                CollectionUtil.removeAllOf(local, remote);
                LogUtil.i(TAG, 2 + local.toString());
                local.addAll(remote);
                LogUtil.i(TAG, 3 + local.toString());
                result = local;
            }
        }

        // Trims from the end down to 10. Example: 4 local plus 8 remote with nothing removed gives
        // 12, so the last two remote entries are dropped.
        if (result != null) {
            while (result.size() > 10) {
                result.remove(result.size() - 1);
            }
        }

        return result;
    }

    /**
     * 当前会话是否已结束。
     *
     * @return 没有会话或消息已发送时返回true
     */
    public boolean isFinish() {
        // True when there is no session or the message has been sent (state 200, left by
        // sendMessage); a session at any other step counts as unfinished.
        return currentSession == null
                || currentSession.getCommandState() == 200;
    }
}

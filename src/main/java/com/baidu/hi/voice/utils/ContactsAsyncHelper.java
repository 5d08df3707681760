/*
 * Moves contact, member and conference-info lookups off the caller's thread and hands the results
 * back through callbacks. Static entry points wrap their arguments in a small message object and
 * post it to workerHandler on the ContactsAsyncWorker thread. The worker fills in results on that
 * same object and posts it to forwarder, whose looper thread runs the callback through
 * handleMessage. Photo loads also ask the data source right away. When no avatar is found, they
 * record the view in pendingContacts and ask CallHandler for the contact, so refreshContactPhoto
 * can fill the view later.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactsAsyncHelper {

    /**
     * 异步查询通讯录信息完成后回调
     * 更新UI
     */
    public interface ContactPhotoCallback {
        void onResult(ContactInfoCache.ContactCacheEntry entry, boolean refresh);
    }

    /**
     * 更新多人通话界面成员回调
     * 异步获取群组信息完成后回调，更新成员UI
     */
    public interface MembersCallback {
        void onMembersReady(List<ConferenceMember> members);
    }

    /**
     * 获取多人信息完成回调
     */
    public interface MultiConfInfoCallback {
        void onResult(ContactInfoCache.MultiConfCacheEntry multiEntry, boolean refresh);
    }

    /**
     * 刷新成员列表完成后回调
     */
    public interface ConfMemberListCallback {
        void onListReady(List<ConferenceInfo> members, boolean refresh);
    }

    // 初始化请求
    private static final int CONF_PHOTO_REQUEST_BASE = 0;
    /**
     * Both request bases are 0, so the worker codes are 1 (photo), 2 (conference info), 3 (member
     * update) and 5 (member list), and the UI codes run from 11 to 14. Labels in one switch must
     * stay distinct, so changing a base means checking that the sums still differ.
     */
    private static final int MULTI_REQUEST_BASE = 0;

    // 更新UI
    private static final int CONF_PHOTO_HANDLE_BASE = 10;

    /** 从通讯录获取联系人信息 */
    static final ConferenceContactsSource dataSource = ContactInfoProvider.getInstance();
    /** 实例 */
    private static final ContactsAsyncHelper instance = new ContactsAsyncHelper();

    /**
     * Holds views still waiting for an avatar, with at most one entry per uid because both loaders
     * check the id before adding. Entries stay until clearPending, and only the first view
     * registered for a uid is kept.
     */
    private static final List<PendingContact> pendingContacts = new ArrayList<PendingContact>();

    /**
     * Has no initializer because static fields are initialized in textual order. The constructor
     * of instance, declared above, assigns this field first, and an explicit "= null" here would
     * then reset it.
     */
    private static Handler workerHandler;

    /**
     * Uses Handler's no-argument constructor, so it binds to the looper of the thread that first
     * initializes this class. That thread must have a looper or construction throws, and every
     * callback runs on it.
     */
    final Handler forwarder = new MessageForwarder(this);

    /**
     * Holds the helper only weakly; if the helper has been collected, results are dropped without
     * calling back.
     */
    private static class MessageForwarder extends Handler {

        private final WeakReference<ContactsAsyncHelper> helper;

        MessageForwarder(ContactsAsyncHelper asyncHelper) {
            helper = new WeakReference<ContactsAsyncHelper>(asyncHelper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            ContactsAsyncHelper asyncHelper = helper.get();
            if (asyncHelper != null) {
                asyncHelper.handleMessage(message);
            }
        }
    }

    private class WorkerHandler extends Handler {

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case CONF_PHOTO_REQUEST_BASE + 1:
                    ContactPhotoMessage photoMessage = (ContactPhotoMessage) message.obj;
                    // Only the uid and display name are taken from the member itself; this request
                    // makes no data-source lookup.
                    ContactInfoCache.ContactCacheEntry contactCacheEntry = new ContactInfoCache.ContactCacheEntry();
                    contactCacheEntry.uid = photoMessage.member.imid;
                    contactCacheEntry.displayName = photoMessage.member.getDisplayName();
                    photoMessage.entry = contactCacheEntry;
                    Message updateMessage = forwarder.obtainMessage(CONF_PHOTO_HANDLE_BASE + 1);
                    updateMessage.obj = message.obj;
                    updateMessage.sendToTarget();
                    break;
                case MULTI_REQUEST_BASE + 2:
                    MultiConfMessage multiMessage = (MultiConfMessage) message.obj;
                    // Type 3 builds the entry from the inviting member, and every other type uses
                    // the topic name plus a waiting text chosen by type.
                    if (multiMessage.multiConfType == 3) {
                        multiMessage.entry = buildIncomingMultiEntry(multiMessage.context, multiMessage.cid,
                                multiMessage.tid, multiMessage.member);
                    } else {
                        multiMessage.entry = buildMultiEntry(multiMessage.context, multiMessage.multiConfType,
                                multiMessage.cid, multiMessage.tid);
                    }

                    updateMessage = forwarder.obtainMessage(CONF_PHOTO_HANDLE_BASE + 2);
                    updateMessage.obj = message.obj;
                    updateMessage.sendToTarget();
                    break;
                case MULTI_REQUEST_BASE + 3:// update members
                    MemberUpdateMessage memberMessage = (MemberUpdateMessage) message.obj;
                    // Action 2 caches the single member and appends it to the copied list when
                    // that member is set. Action 3 caches the whole list. Any other action caches
                    // nothing and forwards the list unchanged.
                    if (memberMessage.action == 2) {
                        ConferenceMember member = memberMessage.member;
                        if (member != null) {
                            dataSource.cacheMember(member);
                            memberMessage.members.add(member);
                        }
                    } else if (memberMessage.action == 3) {
                        dataSource.cacheMembers(memberMessage.members);
                    }
                    Message msg = forwarder.obtainMessage(CONF_PHOTO_HANDLE_BASE + 3);
                    msg.obj = message.obj;
                    msg.sendToTarget();
                    break;
                case MULTI_REQUEST_BASE + 5://更新成员列表显示
                    RefreshMembersMessage rMessage = (RefreshMembersMessage) message.obj;
                    // The caller's list is not copied: entries are edited in place on the worker
                    // thread, and the same list reaches onListReady.
                    List<ConferenceInfo> confs = rMessage.confs;
                    for (ConferenceInfo confInfo : confs) {
                        // Two-party entries take the avatar and display name from the cached
                        // member, falling back to the member's nickname. All other entries use the
                        // topic name looked up by the conference id.
                        if (confInfo.confType == ConferenceCall.CallType.DOUBLE) {
                            ConferenceMember cachedMember = dataSource.findMember(confInfo.member.imid);
                            if (cachedMember != null) {
                                confInfo.member.avatar = cachedMember.avatar;
                                confInfo.roomKey = cachedMember.getDisplayName();
                            } else {
                                confInfo.roomKey = confInfo.member.nickname;
                            }
                        } else {
                            confInfo.roomKey = dataSource.getTopicName(confInfo.id);
                        }
                    }
                    Message rMsg = forwarder.obtainMessage(CONF_PHOTO_HANDLE_BASE + 4);
                    rMsg.obj = message.obj;
                    rMsg.sendToTarget();
                    break;
            }
        }
    }
    /**
     * Runs once, while the static instance is being created. It starts the worker thread and binds
     * workerHandler to its looper, so every static loader depends on class initialization having
     * finished.
     */
    private ContactsAsyncHelper() {
        // 初始化工作线程，启动后可接收MessageQueue消息
        HandlerThread worker = new HandlerThread("ContactsAsyncWorker");
        worker.start();
        workerHandler = new WorkerHandler(worker.getLooper());
    }

    /**
     * 处理UI消息
     * @param msg 消息
     */
    void handleMessage(Message msg) {
        // Runs on forwarder's thread. The photo result passes on the caller's refresh flag, while
        // the other three results always report refresh as true. Messages without a callback are
        // dropped.
        switch (msg.what) {
            case CONF_PHOTO_HANDLE_BASE + 1:
                ContactPhotoMessage callback = (ContactPhotoMessage) msg.obj;
                if (callback != null && callback.callback != null) {
                    callback.callback.onResult(callback.entry, callback.refresh);
                }
                break;
            case CONF_PHOTO_HANDLE_BASE + 2:
                MultiConfMessage multiMessage = (MultiConfMessage) msg.obj;
                if (multiMessage != null && multiMessage.callback != null) {
                    multiMessage.callback.onResult(multiMessage.entry, true);
                }
                break;
            case CONF_PHOTO_HANDLE_BASE + 3:
                MemberUpdateMessage memberMessage = (MemberUpdateMessage) msg.obj;
                if (memberMessage != null && memberMessage.callback != null) {
                    memberMessage.callback.onMembersReady(memberMessage.members);
                }
                break;
            case CONF_PHOTO_HANDLE_BASE + 4:
                RefreshMembersMessage rMessage = (RefreshMembersMessage) msg.obj;
                if (rMessage != null && rMessage.callback != null) {
                    rMessage.callback.onListReady(rMessage.confs, true);
                }
                break;
            default:
        }
    }

    /**
     * 更新已经加入缓存的联系人
     * @param uid 需要刷新的id
     */
    public static void refreshContactPhoto(long uid) {
        LogUtil.voip("ContactsAsyncHelper", "refreshContactPhotoAsync");
        // Only the first entry with this uid is used, and it stays in the list. Unlike the initial
        // loads, this call passes removeDefaultIfNotFound as true.
        for (PendingContact contact : pendingContacts) {
            if (contact.id == uid) {
                if (contact.photoView != null) {
                    LogUtil.voip("ContactsAsyncHelper", "refresh contact: " + contact.id);
                    dataSource.updatePhoto(contact.id,
                            contact.photoView, true);
                }
                break;
            }
        }
    }

    /**
     * 加载成员头像
     * @param context 上下文
     * @param member 更新成员
     * @param photoView 成员头像view
     * @param refresh 是否刷新
     * @param callback 回调接口
     */
    static void loadConfMemberPhoto(Context context, ConferenceMember member, ImageView photoView,
                                    boolean refresh, ContactPhotoCallback callback) {
        LogUtil.voip("ContactsAsyncHelper", "obtainDoubleConfInfoAsync->imid: " + member.imid);

        ContactPhotoMessage photoMessage = new ContactPhotoMessage();
        photoMessage.member = member;
        photoMessage.refresh = refresh;
        photoMessage.callback = callback;

        // The entry request is queued before the immediate photo lookup, so the callback fires
        // later on forwarder's thread whatever that lookup finds.
        Message workMessage = workerHandler.obtainMessage(CONF_PHOTO_REQUEST_BASE + 1);
        workMessage.obj = photoMessage;
        workerHandler.sendMessage(workMessage);
        // When the data source has no photo yet, one contactQuery is sent per uid and the view is
        // remembered; later calls for that uid send nothing until clearPending. For example, two
        // loads for uid 42 that both miss give one query and one pending entry, which holds the
        // first view.
        if (!dataSource.updatePhoto(member.imid, photoView, false)) {
            boolean contains = false;
            for (PendingContact contact : pendingContacts) {
                if (contact.id == member.imid) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                PendingContact pendingContact = new PendingContact();
                pendingContact.id = member.imid;
                pendingContact.photoView = photoView;
                //查找不到该用户头像时进行一次查询
                CallHandler.getInstance().contactQuery(member.imid);
                LogUtil.voip("ContactsAsyncHelper", "add contact: " + pendingContact.id);
                pendingContacts.add(pendingContact);
            }
        }
    }

    /**
     * 获取多人会议信息
     * @param context 上下文
     * @param cid 会议id
     * @param tid topicId
     * @param multiConfType 会议状态
     * @param member 会议成员信息
     * @param photoView 语音头像头像view
     * @param callback 回调接口
     */
    static void loadMultiConfInfo(Context context, long cid, long tid, int multiConfType,
                                  ConferenceMember member, ImageView photoView,
                                  MultiConfInfoCallback callback) {
        LogUtil.voip("ContactsAsyncHelper", "obtainMultiConfInfoAsync->tid: " + tid);

        MultiConfMessage multiMessage = new MultiConfMessage();
        multiMessage.context = context;
        multiMessage.tid = tid;
        multiMessage.cid = cid;
        multiMessage.multiConfType = multiConfType;
        multiMessage.member = member;
        multiMessage.callback = callback;

        Message workMessage = workerHandler.obtainMessage(MULTI_REQUEST_BASE + 2);
        workMessage.obj = multiMessage;
        workerHandler.sendMessage(workMessage);

        // The avatar is filled right away only when a member is given; the entry itself arrives
        // later through the callback.
        if (member != null) {
            dataSource.updatePhoto(member.imid, photoView, false);
        }
    }

    /**
     * 获取联系人头像
     * @param context 上下文
     * @param uid 联系人uid
     * @param photoView 显示头像ImageView
     */
    static void loadContactPhoto(Context context, long uid, ImageView photoView) {
        // Uses the same pending logic as loadConfMemberPhoto but queues no cache entry. The only
        // result is the view update, either now or later through refreshContactPhoto.
        if (!dataSource.updatePhoto(uid, photoView, false)) {
            boolean contains = false;
            for (PendingContact contact : pendingContacts) {
                if (contact.id == uid) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                PendingContact pendingContact = new PendingContact();
                pendingContact.id = uid;
                pendingContact.photoView = photoView;
                LogUtil.voip("ContactsAsyncHelper", "obtainContactPhotoAsync contactQuery->uid: " + uid);
                CallHandler.getInstance().contactQuery(uid);
                LogUtil.voip("ContactsAsyncHelper", "add contact: " + pendingContact.id);
                pendingContacts.add(pendingContact);
            }
        }
    }

    /**
     * 获取群组头像
     * @param context 上下文
     * @param tid topicId
     * @param imageView 显示头像ImageView
     */
    static void loadTopicPhoto(Context context, long tid, ImageView imageView) {
        LogUtil.voip("ContactsAsyncHelper", "obtainTopicPhotoAsync->tid: " + tid);
        // Delegates entirely to the data source on the calling thread; nothing is queued on the
        // worker.
        dataSource.loadTopicPhoto(tid, imageView);
    }

    /**
     * 更新会议成员信息
     * @param context 上下文
     * @param action 成员动作类型
     * @param members 成员
     * @param callback  刷新成员回调
     */
    static void refreshConfMembers(Context context, int action, List<ConferenceMember> members,
            MembersCallback callback) {
        LogUtil.voip("ContactsAsyncHelper", "refreshConfMemberAsync");
        // Makes a shallow copy so the worker can append to it for action 2 and later changes to
        // the caller's list cannot reach the worker. The members themselves are still shared.
        List<ConferenceMember> membersCopy = new ArrayList<ConferenceMember>(members);

        MemberUpdateMessage memberMessage = new MemberUpdateMessage();
        memberMessage.action = action;
        memberMessage.members = membersCopy;
        memberMessage.callback = callback;

        Message workerMessage = workerHandler.obtainMessage(MULTI_REQUEST_BASE + 3);
        workerMessage.obj = memberMessage;
        workerHandler.sendMessage(workerMessage);
    }

    /**
     * 刷新成员列表，更新显示
     * @param context 上下文
     * @param confs 当前会议列表
     * @param callback 回调接口
     */
    static void refreshConfMemberList(Context context, List<ConferenceInfo> confs,
            ConfMemberListCallback callback) {
        LogUtil.voip("ContactsAsyncHelper", "refreshConfMemberAsync");

        RefreshMembersMessage refreshMessage = new RefreshMembersMessage();
        refreshMessage.confs = confs;
        refreshMessage.callback = callback;

        Message workerMessage = workerHandler.obtainMessage(MULTI_REQUEST_BASE + 5);
        workerMessage.obj = refreshMessage;
        workerHandler.sendMessage(workerMessage);
    }

    /**
     * 清空等待更新头像联系人列表
     */
    static void clearPending() {
        // Forgets all waiting views, so refreshContactPhoto then updates nothing and the next miss
        // for any uid sends a query again.
        pendingContacts.clear();
    }

    ContactInfoCache.MultiConfCacheEntry buildIncomingMultiEntry(Context context, long cid, long tid,
            ConferenceMember member) {
        LogUtil.voip("ContactsAsyncHelper", "getIncomingCallMultiConfCacheEntry tid: " + tid);
        String topicName;
        ContactInfoCache.MultiConfCacheEntry entry = new ContactInfoCache.MultiConfCacheEntry();
        // The topic name is assigned first but always replaced below: a member with a display name
        // gets the formatted waiting string, and otherwise the title is empty.
        topicName = dataSource.getTopicName(tid);
        entry.tid = tid;
        entry.cid = cid;

        entry.title = topicName;
        if (member != null) {
            String nickName = member.getDisplayName();
            if (nickName != null) {
                entry.title = String.format(HiApplication.context.getResources().
                        getString(R.string.voice_incoming_call_waiting_join_multi), nickName);
            } else {
                entry.title = "";
            }
        } else {
            entry.title = "";
        }

        // 缓存会议成员信息
        dataSource.cacheMember(member);

        // 显示加入会议文字信息显示
        if (member != null) {
            // Uses the same string resource as the title, through formatJoinTitle.
            entry.waitingText = formatJoinTitle(member.getDisplayName());
        }
        return entry;
    }

    private static String formatJoinTitle(String name) {
        return String.format(HiApplication.context.getString(
                R.string.voice_incoming_call_waiting_join_multi), name);
    }

    ContactInfoCache.MultiConfCacheEntry buildMultiEntry(Context context, int callType,
            long cid, long tid) {
        LogUtil.voip("ContactsAsyncHelper", "getMultiConfCacheEntry tid: " + tid);

        String topicName;
        ContactInfoCache.MultiConfCacheEntry entry = new ContactInfoCache.MultiConfCacheEntry();
        topicName = dataSource.getTopicName(tid);
        entry.tid = tid;
        entry.cid = cid;
        entry.title = topicName;
        // Only call types 1, 2 and 4 set a waiting text; any other type, such as 3 if passed in
        // directly, leaves it at its default.
        if (callType == 1) {//主动呼叫
            entry.waitingText = context.getResources().
                    getString(R.string.voice_outgoing_call_waiting_join_multi);
        } else if (callType == 2) {//正在加入
            entry.waitingText = context.getResources().
                    getString(R.string.voice_outgoing_call_connecting);
        } else if (callType == 4) {//离线
            entry.waitingText = context.getResources().
                    getString(R.string.offline_call_waiting_join);
        }
        return entry;
    }

    /**
     * Carries a member update to the worker and back; members is the copy made by
     * refreshConfMembers.
     */
    static final class MemberUpdateMessage {
        int action;
        ConferenceMember member;
        List<ConferenceMember> members;
        MembersCallback callback;
    }

    /**
     * The worker fills in entry, and refresh is passed to the callback unchanged.
     */
    static final class ContactPhotoMessage {
        ConferenceMember member;
        ContactPhotoCallback callback;
        ContactInfoCache.ContactCacheEntry entry;
        boolean refresh;
    }

    /**
     * Carries the conference-info arguments to the worker, which fills in entry and uses context
     * for string lookups.
     */
    static final class MultiConfMessage {
        long cid;
        long tid;
        int multiConfType;
        ContactInfoCache.MultiConfCacheEntry entry;
        ConferenceMember member;
        MultiConfInfoCallback callback;
        Context context;
    }

    /**
     * Records a view waiting for a uid's avatar, for use by refreshContactPhoto.
     */
    static final class PendingContact {
        ImageView photoView;
        long id;
    }

    static final class RefreshMembersMessage {
        List<ConferenceInfo> confs;
        ConfMemberListCallback callback;
    }
}

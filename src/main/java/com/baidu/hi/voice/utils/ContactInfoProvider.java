/*
 * Supplies conference code with contact data from the app's account, contact, group and topic
 * stores. That covers the signed-in user, member lookups by uid, corp and phone enrichment of
 * existing members, group member lists, avatars and topic names. It is a lazily created singleton
 * using double-checked locking, and init does nothing. Phone numbers, detected by VoiceUtils
 * ranges or the member's own flag, skip all friend lookups. VoiceUtils.isLargeNumber routes ids
 * between the topic and group stores.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoProvider implements ConferenceContactsSource {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static ContactInfoProvider instance = null;

    private ContactInfoProvider() {
    }

    public void init(Context context) {

    }

    public static ContactInfoProvider getInstance() {
        if (instance == null) {
            synchronized (ContactInfoProvider.class) {
                if (instance == null) {
                    instance = new ContactInfoProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public ConferenceMember getCurrentMember() {
        // Builds a new member on each call from the signed-in account, with the platform fixed to
        // "android".
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        ConferenceMember member = new ConferenceMember();
        member.imid = userAccount.imid;
        member.baiduId = userAccount.account;
        member.nickname = userAccount.nickname;
        member.corpId = userAccount.getCorpId();
        member.plat = "android";
        return member;
    }

    @Override
    public ConferenceMember findMember(long uid) {
        // Returns null for ids in the phone-number range and for uids with no known friend.
        if (VoiceUtils.isPhoneNumberInRange(uid)) {
            return null;
        }

        Friend friend = ContactManager.getInstance().getFriend(uid);
        if (friend == null) {
            return null;
        }

        ConferenceMember member = new ConferenceMember();
        member.imid = friend.imId;
        member.baiduId = friend.baiduId;
        member.nickname = friend.nickname;
        member.corpName = friend.corpName;
        // When StringUtil.isNull reports the raw corp name as unset, the corp display name is
        // used instead.
        if (StringUtil.isNull(member.corpName)) {
            member.corpName = friend.getCorpDisplayName();
        }
        member.corpId = friend.getCorpId();
        member.position = friend.getPosition();
        member.mobile = friend.getPhone();
        member.tel = friend.getTel();
        return member;
    }

    @Override
    public void cacheMember(ConferenceMember member) {
        if (member.isPhoneMember()) {
            return;
        }

        Friend friend = ContactManager.getInstance().getFriend(member.imid);
        if (friend != null) {
            member.corpName = friend.corpName;
            if (StringUtil.isNull(member.corpName)) {
                member.corpName = friend.getCorpDisplayName();
            }
            member.corpId = friend.getCorpId();
            member.position = friend.getPosition();
            member.mobile = friend.getPhone();
            member.tel = friend.getTel();
        }
    }

    @Override
    public void cacheMembers(List<ConferenceMember> members) {
        int size = members.size();
        for(int i = 0; i < size; ++i) {
            if(members.get(i).isPhoneMember()) {
                continue;
            }
            Friend friend = ContactManager.getInstance().getFriend(members.get(i).imid);
            if (friend != null) {
                members.get(i).corpName = friend.corpName;
                if (StringUtil.isNull(members.get(i).corpName)) {
                    members.get(i).corpName = friend.getCorpDisplayName();
                }
                members.get(i).corpId = friend.getCorpId();
            }
        }
    }

    public List<ConferenceMember> getGroupMembers(long tid) {
        // Large ids read the topic member table and all others the group member table. Each result
        // carries only imid and baiduId.
        List<Friend> friends = VoiceUtils.isLargeNumber(tid) ?
                TopicFriendDBUtil.getInstance().listGroupMembers(tid) :
                GroupMemberDBUtil.getInstance().getMemberInfos(tid);
        List<ConferenceMember> members = new ArrayList<>();
        for (Friend f: friends) {
            ConferenceMember member = new ConferenceMember();
            member.imid = f.imId;
            member.baiduId = f.baiduId;
            members.add(member);
        }
        return members;
    }

    @Override
    public boolean updatePhoto(long uid, ImageView imageView, final boolean directlyInvoke) {
        if (VoiceUtils.isPhoneNumberInRange(uid)) {
            return directlyInvoke;
        }

        Friend friend = ContactManager.getInstance().getFriend(uid);
        if (friend == null) {
            if (directlyInvoke) {
                imageView.setImageResource(R.drawable.default_headicon_online);
                return true;
            } else {
                imageView.setImageResource(R.drawable.default_headicon_online);
                return false;
            }
        } else {
            final boolean isContactOrSameCorpId = CorpLogic.getInstance().isCurrentCorp(friend.getCorpId());

            // Avatars load only for a contact or a member of the current corp, and only if the
            // friend has a non-blank avatar key; otherwise the default icon is shown.
            if (!friend.isContact() && !isContactOrSameCorpId) {
                imageView.setImageResource(R.drawable.default_headicon_online);
            } else {
                final String key = friend.avatarKey;
                if (StringUtil.isNotBlank(key)) {
                    final ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
                    imageLoader2.loadImage(friend.avatarKey, R.drawable.default_headicon_online, imageView, uid, true, key);
                } else {
                    imageView.setImageResource(R.drawable.default_headicon_online);
                }
            }
            return true;
        }
    }

    @Override
    public void loadTopicPhoto(long tid, ImageView imageView) {
        ImageLoader2.getInstance().loadImageWithFallback(null,
                R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic,
                imageView, tid, false, "TOPIC");
    }

    @Override
    public String getTopicName(long tid) {
        if (VoiceUtils.isLargeNumber(tid)) {
            Topic topic = TopicLogic.getInstance().getTopicOrFetch(tid);
            return topic != null ? topic.getDisplayName() : "";
        } else if (!VoiceUtils.isZeroNumber(tid)) {
            Group group = GroupLogic.getInstance().getGroup(tid);
            return group != null ? group.getDisplayName() : "";
        }

        return "";
    }
}

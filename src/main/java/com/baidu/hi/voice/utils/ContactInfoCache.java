/*
 * Holds in-memory call display data: one contact entry for two-party calls and a list of
 * multi-party conference entries matched by cid, with ContactsAsyncHelper loaders used when
 * nothing matches. A cache hit answers the callback at once with false as its second argument. It
 * then copies the bitmap already shown in the cached entry's ImageView into the caller's view. A
 * miss hands the view and callback to the async loader instead. Entries arrive from outside
 * through setCachedContact and addMultiConfCache, and clearCache empties both caches and the
 * helper's pending work.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoCache {
    private final Context mContext;
    /**
     * Read only by findTopicPhoto; pause and resume toggle it.
     */
    private boolean photoEnabled = true;
    /**
     * Holds a single two-party entry, which setCachedContact replaces wholesale.
     */
    private ContactCacheEntry cachedContact = null;
    /**
     * addMultiConfCache keeps at most one entry per non-zero cid; lookups scan the list linearly.
     */
    private final List<MultiConfCacheEntry> multiConfCache = new ArrayList<>();
    private final LongSparseArray<BitmapDrawable> bitmapCache = new LongSparseArray<>();
    /**
     * Last type computed by findMultiConfInfo. Values 1–4 select the waiting text in
     * setWaitingText; findMultiConfInfoById uses its own parameter of the same name instead.
     */
    private int multiConfType;

    public static class ContactCacheEntry {
        public long uid;
        public String displayName;
        public ImageView imageView;

        @Override
        public String toString() {
            return "uid: " + uid + " displayName: " + displayName;
        }
    }

    public static class MultiConfCacheEntry {
        public long cid;
        public long tid;
        public String title;
        public ImageView imageView;
        public String waitingText;

        @Override
        public String toString() {
            return "cid:" + cid + " tid: " + tid + " title: " + title;
        }
    }

    public ContactInfoCache(Context context) {
        mContext = context;
    }

    /**
     * The cache is used only when updatePhoto is true and the cached uid equals member.imid. Every
     * other case goes to the async loader, even when the uid matches. The cached view's drawable
     * is cast to BitmapDrawable so its bitmap can be reused.
     */
    public void findDoubleConfInfo(ConferenceMember member, ImageView imageView, boolean updatePhoto, ContactsAsyncHelper.ContactPhotoCallback callback) {
        LogUtil.voip("ContactInfoCache", "findDoubleConfInfo");
        if(updatePhoto && cachedContact != null && cachedContact.uid == member.imid) {
            callback.onResult(cachedContact, false);

            if(cachedContact.imageView != null) {
                Drawable origDrawable = cachedContact.imageView.getDrawable();
                if(origDrawable != null) {
                    imageView.setImageBitmap(((BitmapDrawable) origDrawable).getBitmap());
                }
            }
        } else {
            ContactsAsyncHelper.loadConfMemberPhoto(mContext, member, imageView, updatePhoto, callback);
        }
    }

    public void findMultiConfInfo(ConferenceCall call, ConferenceMember currentMember, ImageView imageView, ContactsAsyncHelper.MultiConfInfoCallback callback) {
        LogUtil.voip("ContactInfoCache", "findMultiConfInfo");
        // INCOMING maps to 3. OUTGOING maps to 2 once the call has ended, otherwise to 1. Any
        // other direction keeps the previous value of the field.
        if(call.getDirection() == ConferenceCall.Direction.INCOMING) {
            multiConfType = 3;
        } else if(call.getDirection() == ConferenceCall.Direction.OUTGOING) {
            if(call.isEnded()) {
                multiConfType = 2;
            } else {
                multiConfType = 1;
            }
        }

        MultiConfCacheEntry entry = null;
        for (MultiConfCacheEntry item : multiConfCache) {
            if(item.cid == call.getCid()) {
                entry = item;
                break;
            }
        }

        if(entry != null) {
            // The stored entry may have been built for another type, so its waiting text is
            // rewritten for the current one before the callback sees it.
            setWaitingText(currentMember, multiConfType, entry);
            callback.onResult(entry, false);

            if(entry.imageView != null) {
                Drawable origDrawable = entry.imageView.getDrawable();
                if(origDrawable != null && imageView != null) {
                    imageView.setImageBitmap(((BitmapDrawable) origDrawable).getBitmap());
                }
            }
        } else {
            ContactsAsyncHelper.loadMultiConfInfo(mContext, call.getCid(), call.getId(), multiConfType, currentMember, imageView, callback);
        }
    }

    /**
     * Works like findMultiConfInfo, except that the caller supplies the type and the ids. On a
     * miss, tid and cid are passed to the loader in that order.
     */
    public void findMultiConfInfoById(int multiConfType, long tid, long cid, ConferenceMember currentMember, ImageView imageView, ContactsAsyncHelper.MultiConfInfoCallback callback) {
        LogUtil.voip("ContactInfoCache", "findMultiConfInfo");

        MultiConfCacheEntry entry = null;
        for (MultiConfCacheEntry item : multiConfCache) {
            if(item.cid == tid) {
                entry = item;
                break;
            }
        }

        if(entry != null) {
            setWaitingText(currentMember, multiConfType, entry);
            callback.onResult(entry, false);

            if(entry.imageView != null) {
                Drawable origDrawable = entry.imageView.getDrawable();
                if(origDrawable != null) {
                    imageView.setImageBitmap(((BitmapDrawable) origDrawable).getBitmap());
                }
            }
        } else {
            ContactsAsyncHelper.loadMultiConfInfo(mContext, tid, cid, multiConfType, currentMember, imageView, callback);
        }
    }

    /**
     * Type 3 formats the incoming text with the current member's display name, type 4 uses the
     * offline text, and any other value leaves waitingText unchanged.
     */
    private void setWaitingText(ConferenceMember currentMember, int multiConfType, MultiConfCacheEntry entry) {
        switch (multiConfType) {
            case 1:
                entry.waitingText = mContext.getResources().getString(R.string.voice_outgoing_call_waiting_join_multi);
                break;
            case 2:
                entry.waitingText = mContext.getResources().getString(R.string.voice_outgoing_call_connecting);
                break;
            case 3:
                entry.waitingText = String.format(mContext.getResources().getString(R.string.voice_incoming_call_waiting_join_multi),
                        currentMember.getDisplayName());
                break;
            case 4:
                entry.waitingText = mContext.getResources().getString(R.string.offline_call_waiting_join);
                break;
            default:
                break;
        }
    }

    public void findContactPhoto(long tid, ImageView imageView) {
        LogUtil.voip("ContactInfoCache", "findContactPhoto");
        ContactsAsyncHelper.loadContactPhoto(mContext, tid, imageView);
    }

    public void findTopicPhoto(long tid, ImageView imageView) {
        LogUtil.voip("ContactInfoCache", "findTopicPhoto");
        // While paused, the request is dropped rather than queued, so the view keeps whatever it
        // showed.
        if (photoEnabled) {
            ContactsAsyncHelper.loadTopicPhoto(mContext, tid, imageView);
        }
    }

    public void findConfMemberInfo(List<ConferenceMember> members, List<ConferenceMember> waiting,
            ContactsAsyncHelper.MembersCallback callback) {
        LogUtil.voip("ContactInfoCache", "findConfMemberInfo");
        // Active members come first, then waiting ones; the combined list is refreshed with type
        // 3.
        List<ConferenceMember> allMembers = new ArrayList<>();
        allMembers.addAll(members);
        allMembers.addAll(waiting);

        ContactsAsyncHelper.refreshConfMembers(mContext, 3, allMembers, callback);
    }

    public void findOfflineConfInfo(List<ConferenceInfo> conferenceInfos, ContactsAsyncHelper.ConfMemberListCallback callback) {
        LogUtil.voip("ContactInfoCache", "findOfflineConfInfo");
        ContactsAsyncHelper.refreshConfMemberList(mContext, conferenceInfos, callback);
    }

    public void setCachedContact(ContactCacheEntry entry) {
        cachedContact = entry;
    }

    public ContactCacheEntry getCachedContact() {
        return cachedContact;
    }

    /**
     * Entries with cid 0 are never stored. A matching cid is replaced by appending the new entry
     * and then removing index i; i is below the old size, so the appended entry survives. For
     * example, [A(1), B(2)] plus B'(2) becomes [A, B, B'] and then [A, B'].
     */
    public void addMultiConfCache(MultiConfCacheEntry entry) {
        if(entry.cid == 0) return;

        for(int i = multiConfCache.size()-1; i >= 0; i--) {
            if(multiConfCache.get(i).cid == entry.cid) {
                multiConfCache.add(entry);
                multiConfCache.remove(i);
                return;
            }
        }
        multiConfCache.add(entry);
    }

    /**
     * Returns the first entry with this cid, or null.
     */
    public MultiConfCacheEntry findMultiConfByCid(long cid) {
        for(MultiConfCacheEntry multiConfCacheEntry: multiConfCache) {
            if(multiConfCacheEntry.cid == cid) {
                return multiConfCacheEntry;
            }
        }
        return null;
    }

    /**
     * Also clears ContactsAsyncHelper's pending work, so loads already requested may not finish.
     */
    public void clearCache() {
        cachedContact = null;
        multiConfCache.clear();
        bitmapCache.clear();
        ContactsAsyncHelper.clearPending();
    }

    public void pause() {
        photoEnabled = false;
    }

    public void resume() {
        photoEnabled = true;
    }
}

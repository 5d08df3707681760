/*
 * Defines the contact and topic lookups the voice code relies on: filling avatar and topic
 * ImageViews, caching and finding conference members by uid, and resolving topic names.
 */
package com.baidu.hi.voice.utils;

import android.widget.ImageView;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public interface ConferenceContactsSource {
    boolean updatePhoto(long uid, ImageView photoImageView, boolean removeDefaultIfNotFound);

    void cacheMember(ConferenceMember inviteMember);

    ConferenceMember findMember(long uid);

    void cacheMembers(List<ConferenceMember> members);

    ConferenceMember getCurrentMember();

    String getTopicName(long tid);

    void loadTopicPhoto(long tid, ImageView photo);
}

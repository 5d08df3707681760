/*
 * Pager adapter over a caller-supplied list of VoipMembersFragment pages, each keyed by the
 * conference_cid long in its arguments. The list is shared with the caller and changed in place:
 * instantiateItem swaps in the fragment that was actually attached, and removeFragment drops a
 * page. getItemId returns the cid so the base adapter's fragment tags follow the conference rather
 * than the position. getItemPosition returns POSITION_NONE so every page is re-evaluated after
 * notifyDataSetChanged.
 */
package com.baidu.hi.voice.record;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.notification.VoipMembersFragment;

import java.util.List;

public class RecordPagerAdapter extends FragmentPagerAdapter {

  private final List<VoipMembersFragment> mFragments;

  public RecordPagerAdapter(FragmentManager fm, List<VoipMembersFragment> fragments) {
    super(fm);
    mFragments = fragments;
  }

  @Override
  @NonNull
  public Object instantiateItem(ViewGroup container, int position) {
    // The base class may return a fragment restored from the FragmentManager instead of the list
    // entry. Copying the entry's arguments onto it and storing it back keeps later setMembers
    // calls and cid lookups aimed at the attached instance.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragment.setArguments(mFragments.get(position).getArguments());
    mFragments.set(position, (VoipMembersFragment) fragment);
    return fragment;
  }

  @Override
  public Fragment getItem(int position) {
    return mFragments.get(position);
  }

  @Override
  public long getItemId(int position) {
    Bundle args = mFragments.get(position).getArguments();
    // Without arguments the position serves as the id; for example, page 2 gets id 2.
    return args != null ? args.getLong("conference_cid") : position;
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    return POSITION_NONE;
  }

  @Override
  public int getCount() {
    return mFragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return mFragments.get(position).getClass().getSimpleName();
  }

  /**
   * Updates only the first page whose cid matches; if none matches, nothing changes.
   */
  public void updateMembers(long cid, List<ConferenceMember> members) {
    for (VoipMembersFragment fragment : mFragments) {
      Bundle args = fragment.getArguments();
      if (args != null && args.getLong("conference_cid") == cid) {
        fragment.setMembers(members);
        break;
      }
    }
  }

  /**
   * Removes the first matching page and leaves the loop at once, then refreshes the pager even
   * when nothing was removed.
   */
  public void removeFragment(long cid) {
    for (VoipMembersFragment fragment : mFragments) {
      Bundle args = fragment.getArguments();
      if (args != null && args.getLong("conference_cid") == cid) {
        mFragments.remove(fragment);
        break;
      }
    }

    notifyDataSetChanged();
  }
}

/*
 * Writes group cards into group_member rows and the card sync timestamp into the group row, then
 * copies successful writes into the in-memory card cache through GroupCardManager. saveGroupCards
 * merges a batch against the members already stored for a group. upsertCard writes a single card
 * inside one database transaction.
 */
package com.baidu.hi.group.api;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

class GroupCardDb {

  /**
   * Stores the server timestamp of the last completed card sync on the group row whose _id equals
   * gid, and returns the result that updateWhere reports.
   */
  static boolean updateCardTimestamp(long gid, long timestamp) {
    LogUtil.i("GroupCard", "updateCardTimestamp: " + gid +", timestamp " + timestamp);
    ContentValues contentValues = new ContentValues();
    contentValues.put("card_timestamp", timestamp);
    return GroupDBUtil.getInstance().updateWhere(contentValues, "_id=?", new String[]{String.valueOf(gid)});
  }

  static void saveGroupCards(long gid, List<GroupCard> groupCards) {
    // A null or empty list does nothing at all, not even a cache update.
    if (null != groupCards && !groupCards.isEmpty()) {
      List<GroupMember> toBeUpdated = new ArrayList<>();
      List<GroupMember> toBeAdd = new ArrayList<>();
      List<GroupMember> dbCards = GroupMemberDBUtil.getInstance().getMembersDescending(gid);
      for (final GroupCard card : groupCards) {
        boolean found = false;
        if (null != dbCards && !dbCards.isEmpty()) {
          for (final GroupMember member : dbCards) {
            // Matching is by uid only: the first stored member with that uid has its four card
            // fields overwritten and is queued for update, and the search stops there.
            if (member.uid == card.uid) {
              found = true;
              member.cardName = card.name;
              member.cardPhone = card.phone;
              member.cardEmail = card.email;
              member.cardRemark = card.remark;
              toBeUpdated.add(member);
              break;
            }
          }
        }
        // A card with no stored member becomes a new row carrying the card's own gid and uid, so
        // callers must set card.gid beforehand.
        if (!found) {
          final GroupMember member = new GroupMember();
          member.cardName = card.name;
          member.cardPhone = card.phone;
          member.cardEmail = card.email;
          member.cardRemark = card.remark;
          member.groupId = card.gid;
          member.uid = card.uid;
          // the row's friend_id (GroupMemberDBUtil.buildValues)
          member.friendId = card.uid;
          toBeAdd.add(member);
        }
      }
      if (!toBeUpdated.isEmpty()) {
        // 更新
        GroupMemberDBUtil.getInstance().updateMembers(toBeUpdated);
      }
      if (!toBeAdd.isEmpty()) {
        GroupMemberDBUtil.getInstance().insertMembers(toBeAdd);
      }
      // The cache receives the whole incoming list, updated and inserted cards alike, after both
      // database writes.
      GroupCardManager.getInstance().storeCardList(groupCards);
    }
  }

  static boolean upsertCard(GroupCard groupCard) {
    int affectedRows = 0;
    // Cards that are null or have a non-positive gid or uid skip the database, leave affectedRows
    // at 0 and return false.
    if (null != groupCard && groupCard.gid > 0 && groupCard.uid > 0) {
      SQLiteDatabase db = GroupMemberDBUtil.getInstance().getHelper().getDatabase();
      db.beginTransaction();
      // Looks up at most one existing row by group_id and friend_id, whereas saveGroupCards
      // matches stored members by uid.
      Cursor cursor = db.query("group_member", new String[]{"_id"}, "group_id=? and friend_id=?"
          , new String[]{Long.toString(groupCard.gid), Long.toString(groupCard.uid)}, null, null, null, Integer.toString(1));

      if (cursor != null && cursor.moveToFirst()) {
        long id = cursor.getLong(0);
        ContentValues values = new ContentValues();
        values.put("card_name", groupCard.name);
        values.put("card_email", groupCard.email);
        values.put("card_phone", groupCard.phone);
        values.put("card_remark", groupCard.remark);
        affectedRows = db.update("group_member", values, "_id=?", new String[]{Long.toString(id)});
      } else {
        ContentValues values = new ContentValues();
        values.put("group_id", groupCard.gid);
        values.put("friend_id", groupCard.uid);
        values.put("card_name", groupCard.name);
        values.put("card_email", groupCard.email);
        values.put("card_phone", groupCard.phone);
        values.put("card_remark", groupCard.remark);

        // insert returns the new row id, or -1 on failure, so a positive value also works as the
        // success flag checked below.
        affectedRows = (int) db.insert("group_member", null, values);
      }
      // Marked successful on both branches before endTransaction, so whichever write ran is
      // committed.
      db.setTransactionSuccessful();
      db.endTransaction();
      if (cursor != null) {
        cursor.close();
      }
    }
    // Only a write that touched a row reaches the cache; e.g. an update that matched zero rows
    // returns false and leaves the cached card as it was.
    if (affectedRows > 0) {
      GroupCardManager.getInstance().storeCard(groupCard);
    }
    return affectedRows > 0;
  }
}

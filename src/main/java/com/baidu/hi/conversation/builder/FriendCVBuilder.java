/*
 * Turns a Friend entity into ContentValues for the contacts table, choosing the columns by an
 * update-type code. Each put method copies one field of the wrapped entity into the inherited
 * values map and returns the builder, so buildValues chains them per case and then writes
 * timestamp after the switch. copyTo then reads which keys were written and copies the matching
 * fields from the wrapped entity onto another Friend, so it only has effect after buildValues has
 * filled the map.
 */
package com.baidu.hi.conversation.builder;

import android.content.ContentValues;

import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.kx.util.UtilPinyin;

import java.util.Set;

/**
 * 联系人表ContentValues构造
 */
public class FriendCVBuilder extends BaseBuilder<Friend> {
    public FriendCVBuilder() {
    }

    public FriendCVBuilder(Friend t) {
        super(t);
    }

    /**
     * Private like the uflag, relation and display name puts below, so these columns can be
     * written only through buildValues.
     */
    private FriendCVBuilder putBaiduId() {
        values.put("baiduid", value.baiduId);
        return this;
    }

    public FriendCVBuilder putStatus() {
        values.put("status", value.status);
        return this;
    }

    public FriendCVBuilder putName() {
        values.put("name", value.name);
        return this;
    }

    public FriendCVBuilder putNickname() {
        values.put("nickname", value.nickname);
        return this;
    }

    public FriendCVBuilder putHeadMd5() {
        values.put("head_md5", value.headMd5);
        return this;
    }

    public FriendCVBuilder putIsBaiduer() {
        // Stored as an integer: 1 for true, 0 for false.
        values.put("is_baiduer", value.isBaiduer ? 1 : 0);
        return this;
    }

    public FriendCVBuilder putTimestamp() {
        values.put("timestamp", value.timestamp);
        return this;
    }

    public FriendCVBuilder putPersonalComment() {
        values.put("personal_comment", value.personalComment);
        return this;
    }

    public FriendCVBuilder putTerminalType() {
        values.put("terminal_type", value.terminalType);
        return this;
    }

    /**
     * Adds no column; it only returns the builder so a chain can go on unchanged.
     */
    public FriendCVBuilder passThrough() {
        return this;
    }

    public FriendCVBuilder putBirthday() {
        values.put("birthday", value.birthday);
        return this;
    }

    public FriendCVBuilder putPersonalDescription() {
        values.put("personal_description", value.personalDescription);
        return this;
    }

    public FriendCVBuilder putGender() {
        values.put("gender", value.gender);
        return this;
    }

    private FriendCVBuilder putFirstUflag() {
        values.put("first_uflag", value.getFirstUflag());
        return this;
    }

    private FriendCVBuilder putSecondUflag() {
        // Also sets the entity's second uflag to 1, so the wrapped Friend and the row agree; the
        // column is always 1 whatever the entity held before.
        value.setSecondUflag(1);
        values.put("second_uflag", 1);
        return this;
    }

    private FriendCVBuilder putThirdUflag() {
        // As with the second uflag, both the entity field and the column become 1.
        value.setThirdUflag(1);
        values.put("third_uflag", 1);
        return this;
    }

    private FriendCVBuilder putFriendeeRelation() {
        values.put("friendee_relation", value.getFriendeeRelation());
        return this;
    }

    private FriendCVBuilder putCorpRelation() {
        values.put("corp_relation", value.getCorpRelation());
        return this;
    }

    private FriendCVBuilder putDisplayName() {
        // Stores the pinyin form that UtilPinyin.getPinyin returns for the display name, not the
        // display name itself.
        values.put("display_name", (UtilPinyin.getPinyin(value.getDisplayName())));
        return this;
    }

    @Override
    public ContentValues getContentValues() {
        // Returns the builder's own map, not a copy, so later put calls also show up in a map a
        // caller already holds.
        return values;
    }

    /**
     * Writes only the columns for the given update type into values and returns that same map.
     * values is not cleared here, so a second call on one builder keeps the keys of both calls.
     * Types with no case of their own, such as 4 or 6, take the default branch. For example, type
     * 10 leaves three keys: baiduid, name and timestamp.
     */
    public ContentValues buildValues(int updateType) {
        // 不同的更新类型写入不同的列
        switch (updateType) {
            // The fullest write, and the only case that writes first_uflag and display_name.
            case 1:
                putBaiduId().
                        putStatus().
                        putName().
                        putNickname().
                        putHeadMd5().
                        putIsBaiduer().
                        putFirstUflag().
                        putPersonalComment().
                        putTerminalType().
                        passThrough().
                        putFriendeeRelation().
                        putTimestamp().
                        putDisplayName().
                        putCorpRelation();
                break;
            // Marks the second uflag; the timestamp put here is written again with the same value
            // after the switch.
            case 2:
                putPersonalComment().
                        putTerminalType().
                        passThrough().
                        putTimestamp().
                        putSecondUflag();
                break;
            case 3:
                putBirthday().
                        putPersonalDescription().
                        putGender().
                        putHeadMd5().
                        putTimestamp().
                        putThirdUflag();
                break;
            // Writes no timestamp itself; the put after the switch adds it.
            case 5:
                putNickname().
                        putPersonalComment().
                        putHeadMd5();
                break;
            // Does not look at the current corp: writes both friendee_relation and corp_relation.
            case 7:
                putBaiduId().putFriendeeRelation().putStatus().passThrough().putTerminalType().putCorpRelation();
                break;
            // Cases 8, 9 and 11 write the same columns.
            case 8:
                putBaiduId().
                        putStatus().
                        putPersonalComment().
                        putNickname().
                        putHeadMd5().
                        putName().
                        putBirthday().
                        putPersonalDescription().
                        putGender().
                        putTerminalType().
                        passThrough();
                // With a current corp only is_baiduer is added, otherwise only friendee_relation;
                // neither path writes corp_relation. Type 8 with a corp gives ten columns from the
                // chain plus is_baiduer and timestamp, twelve keys in all.
                if (CorpLogic.getInstance().hasCurrentCorp()) {
                    putIsBaiduer();
                    break;
                } else {
                    putFriendeeRelation();
                    break;
                }
            case 9:
                putBaiduId().
                        putStatus().
                        putPersonalComment().
                        putNickname().
                        putHeadMd5().
                        putName().
                        putBirthday().
                        putPersonalDescription().
                        putGender().
                        putTerminalType().
                        passThrough();
                if (CorpLogic.getInstance().hasCurrentCorp()) {
                    putIsBaiduer();
                    break;
                } else {
                    putFriendeeRelation();
                    break;
                }
            case 10:
                putBaiduId().putName();
                break;
            case 11:
                putBaiduId().
                        putStatus().
                        putPersonalComment().
                        putNickname().
                        putHeadMd5().
                        putName().
                        putBirthday().
                        putPersonalDescription().
                        putGender().
                        putTerminalType().
                        passThrough();
                if (CorpLogic.getInstance().hasCurrentCorp()) {
                    putIsBaiduer();
                    break;
                } else {
                    putFriendeeRelation();
                    break;
                }
            // Same base columns as cases 8, 9 and 11, plus staff_detail when present and, with a
            // current corp, corp_relation.
            default:
                putBaiduId().
                        putStatus().
                        putPersonalComment().
                        putNickname().
                        putHeadMd5().
                        putName().
                        putBirthday().
                        putPersonalDescription().
                        putGender().
                        putTerminalType().
                        passThrough();
                // the staff detail as it arrived; none keeps the stored one
                if (value.staffDetail != null) {
                    values.put("staff_detail", value.getStaffDetail());
                }
                // Unlike cases 8, 9 and 11, the corp path here also writes corp_relation.
                if (CorpLogic.getInstance().hasCurrentCorp()) {
                    putIsBaiduer().putCorpRelation();
                    break;
                } else {
                    putFriendeeRelation();
                    break;
                }
        }

        // Runs for every update type, so each result has a timestamp; where a case already wrote
        // it, the same value is simply put again.
        putTimestamp();
        return values;
    }

    /**
     * 把ContentValues中的值赋值到联系人对象上
     */
    public void copyTo(Friend friend) {
        // Copies only fields whose column key is in values, taking them from the wrapped entity.
        // Keys with no case below, such as baiduid, the uflags, the relations, display_name and
        // staff_detail, fall to the default and leave the target unchanged. After buildValues(10),
        // for example, only name and timestamp are copied.
        Set<String> keySet = values.keySet();
        for (String key : keySet) {
            switch (key) {
                case "head_md5":
                    friend.headMd5 = value.headMd5;
                    break;
                case "birthday":
                    friend.birthday = value.birthday;
                    break;
                case "name":
                    friend.name = value.name;
                    break;
                case "timestamp":
                    friend.timestamp = value.timestamp;
                    break;
                case "status":
                    friend.status = value.status;
                    break;
                case "nickname":
                    friend.nickname = value.nickname;
                    break;
                case "is_baiduer":
                    friend.isBaiduer = value.isBaiduer;
                    break;
                case "personal_comment":
                    friend.personalComment = value.personalComment;
                    break;
                case "personal_description":
                    friend.personalDescription = value.personalDescription;
                    break;
                case "gender":
                    friend.gender = value.gender;
                    break;
                case "terminal_type":
                    friend.terminalType = value.terminalType;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // Shows the columns written so far with their values.
        return "FriendCVBuilder{} " + values.toString();
    }
}

/*
 * Models one user as a contact: stored table columns, protocol and cache fields, and private
 * profile extras reached through accessors. Several name getters funnel into buildDisplayName,
 * which takes the first non-empty of a fixed order of name sources and falls back to the imid.
 * Many getters read one field under several names: getHead, getHeadIcon and others return headMd5,
 * friend type doubles as identity and relation type, and the info getters read the u-flag fields.
 * Equality and hashing use imId alone, so instances with the same imid stand for one another in
 * sets and maps whatever their other fields.
 */
package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.group.card.GroupCard;

import java.io.Serializable;
import java.util.List;

/**
 * A contact: a friend, a colleague of the corp, or a group/topic member seen as a user. The row
 * of the friends table (FriendsDBUtil) and the user held by FriendCache.
 */
public class Friend extends AbstractUserItem implements Serializable {

    /* ---- stored in the friends table ---- */
    public long imId;
    public long teamId;
    public int timestamp;
    /**
     * -1 makes isValid false and 2 makes isAddForbidden true; getValidFlag and setValidFlag read
     * and write this same field.
     */
    public int validated;
    public String baiduId;
    public String nickname;
    public String monickerName;
    public String name;
    public String personalComment;
    /**
     * Every head getter returns this, and getHeadFileName appends ".jpg" to it when headName is
     * empty.
     */
    public String headMd5;
    public boolean badHead;
    public String birthday;
    public String personalDescription;
    public int gender;
    /** online status; 1 online, 6 corp user status */
    public int status;
    /**
     * Exposed as getClientType.
     */
    public int terminalType;
    /** pinyin of the sort name as stored in display_name */
    public String displayName;
    public boolean getLatest;
    public int chatOpt;
    public long msgReadId;
    public long msgReadSbmi;
    public int staffTimestamp;
    public boolean isBaiduer;
    /**
     * Fallback source for the staff name, email, mobile and department getters; while null those
     * fallbacks yield null.
     */
    public StaffDetail staffDetail;
    public int qType;
    /**
     * Read and written only through its getter and setter here.
     */
    private long firstUflag;
    /**
     * Read whole by getInfoTimestamp and narrowed to int by getSecondInfoTime and
     * getSecondInfoVersion.
     */
    private long secondUflag;
    /**
     * Narrowed to int by getThirdInfoTime and getThirdInfoVersion.
     */
    private long thirdUflag;
    /**
     * Value 1 makes a non-friend count as a contact in isContact.
     */
    private int friendeeRelation;
    private int corpRelation;

    /* ---- protocol and cache state ---- */
    public String alias;
    public String avatar;
    public String avatarKey;
    public String avatarUrl;
    /**
     * Starts at -1 instead of 0, as deviceType and pspStatus do, so an unset value differs from 0.
     */
    public int cliType = -1;
    public int friendFlag;
    public int corpFlag;
    public int corpIdentity;
    public boolean corpMember;
    public String corpName;
    public int deviceType = -1;
    public String displayTitle;
    public String email;
    public String mobile;
    public String position;
    public String employeeName;
    public long extVersion;
    public int extraFlag;
    public int friendStatus;
    /** 1 a friend: the friends table's identity column; identity and relation type are its other names */
    public int friendType;
    public int groupAtFreq;
    public String head;
    public String headIcon;
    public String headImage;
    public String headName;
    public String headUrl;
    public String headerMd5;
    public String headphoto;
    public int identityType;
    public boolean isCorpUser;
    public boolean isEnterprise;
    public String loginName;
    public String monicker;
    public long msgReadSubmit;
    public String personalDesc;
    public String personalSign;
    public String pinyin;
    public int pspStatus = -1;
    public int pushStatus;
    /**
     * Boxed, so a missing relation can be null rather than 0.
     */
    public Integer relation;
    public String remark;
    public String remarkName;
    public String reqPhone;
    public int role;
    public int sex;
    public String showName;
    public String sign;
    public String signature;
    public int team;
    public long updateTime;
    public boolean useBaiduName;
    public int usingType;

    private String basicExt;
    private String detailExt;
    private int loginType;
    private long corpId;
    private String corpDisplayName;
    private String department;
    private List<DepartmentEntity> departments;
    private List<EmployeeAttrEntity> employeeAttrs;
    private List<MedalsEntity> medals;
    private String employeeInfo;
    private String fullPinyin;
    private GroupCard groupCard;
    /**
     * When non-empty, returned by getGroupDisplayName ahead of any computed name.
     */
    private String groupDisplayName;
    private long lastUpdateTime;
    private String jobTitle;
    /**
     * Checked by getPhone before mobile and the staff detail's mobile.
     */
    private String phone;
    private String staffTel;
    private String tel;
    private String sendTimeText;
    private String[] shareImageUrls;
    private boolean vip;

    public Friend() {
    }

    /** A friend known only by its id. */
    public Friend(long imId) {
        // Other fields keep their defaults; since equals and hashCode use imId alone, this already
        // matches a fully loaded Friend with the same id.
        this.imId = imId;
    }

    /**
     * A copy of the given friend's fields.
     */
    public Friend(Friend item) {
        // Copies only the fields assigned here; headName, phone, groupCard, vip and the other
        // unlisted fields keep their defaults. staffDetail, relation and departments are assigned
        // by reference, so both objects then share them.
        imId = item.imId;
        teamId = item.teamId;
        timestamp = item.timestamp;
        validated = item.validated;
        baiduId = item.baiduId;
        nickname = item.nickname;
        monickerName = item.monickerName;
        name = item.name;
        personalComment = item.personalComment;
        headMd5 = item.headMd5;
        badHead = item.badHead;
        birthday = item.birthday;
        personalDescription = item.personalDescription;
        gender = item.gender;
        status = item.status;
        terminalType = item.terminalType;
        displayName = item.displayName;
        getLatest = item.getLatest;
        chatOpt = item.chatOpt;
        msgReadId = item.msgReadId;
        msgReadSbmi = item.msgReadSbmi;
        staffTimestamp = item.staffTimestamp;
        isBaiduer = item.isBaiduer;
        staffDetail = item.staffDetail;
        qType = item.qType;
        firstUflag = item.firstUflag;
        secondUflag = item.secondUflag;
        thirdUflag = item.thirdUflag;
        friendeeRelation = item.friendeeRelation;
        corpRelation = item.corpRelation;
        avatar = item.avatar;
        remark = item.remark;
        friendFlag = item.friendFlag;
        corpFlag = item.corpFlag;
        corpIdentity = item.corpIdentity;
        email = item.email;
        mobile = item.mobile;
        position = item.position;
        extVersion = item.extVersion;
        friendType = item.friendType;
        relation = item.relation;
        signature = item.signature;
        updateTime = item.updateTime;
        corpId = item.corpId;
        departments = item.departments;
    }

    /**
     * The name shown for a user: the group monicker, then the staff name, the remark, the
     * nickname and the account name, the first that is set; else the imid.
     */
    public static String buildDisplayName(long imid, String monickerName, String staffName, String remark,
            String nickname, String baiduId) {
        // Checks run in order and stop at the first non-empty value; e.g. monicker null, staff
        // name "S", remark "R" gives "S", while all five empty with imid 42 gives "42".
        if (!TextUtils.isEmpty(monickerName)) {
            return monickerName;
        }
        if (!TextUtils.isEmpty(staffName)) {
            return staffName;
        }
        if (!TextUtils.isEmpty(remark)) {
            return remark;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(baiduId)) {
            return baiduId;
        }
        // A zero or negative imid gives an empty string, never null.
        return imid > 0 ? String.valueOf(imid) : "";
    }

    private String staffName() {
        return staffDetail == null ? null : staffDetail.getName();
    }

    /**
     * Remark, staff name, nickname, account name, the first that is set.
     */
    public String getDisplayName() {
        // Passes no monicker, so the order in effect is staff name, remark, nickname, baiduId,
        // then the imid.
        return buildDisplayName(imId, null, staffName(), remark, nickname, baiduId);
    }

    public String getShowName() {
        return getDisplayName();
    }

    public String getDefaultName() {
        // The same chain without the remark: staff name, nickname, baiduId, imid.
        return buildDisplayName(imId, null, staffName(), null, nickname, baiduId);
    }

    /**
     * As a list item: the name.
     */
    @Override
    public String getSubtitle() {
        // Same value as getDisplayName, so a remark change also changes the subtitle.
        return getDisplayName();
    }

    /**
     * As a list item: the head (avatar md5), as for a public account.
     */
    @Override
    public String getTitle() {
        return headMd5;
    }

    public String resolveName() {
        // Delegates to getDisplayName, as getShowName does.
        return getDisplayName();
    }

    /**
     * The name used for sorting: the display name.
     */
    public String getSortName() {
        // Uses the computed name, not the displayName field that holds the pinyin.
        return getDisplayName();
    }

    /**
     * The name shown in a group: the group monicker first.
     */
    public String getGroupDisplayName() {
        // An explicit group name wins; otherwise the monicker leads the chain, ahead of staff name
        // and remark.
        if (!TextUtils.isEmpty(groupDisplayName)) {
            return groupDisplayName;
        }
        return buildDisplayName(imId, monickerName, staffName(), remark, nickname, baiduId);
    }

    public void setGroupDisplayName(String groupDisplayName) {
        // Setting null or empty lets getGroupDisplayName compute the name again.
        this.groupDisplayName = groupDisplayName;
    }

    public String getGroupShowName() {
        // Same chain as getGroupDisplayName, including the explicit group name.
        return getGroupDisplayName();
    }

    public String getRealName() {
        // Falls back to the staff detail's name when name is empty; null when both are missing.
        return !TextUtils.isEmpty(name) ? name : staffName();
    }

    public String getName() {
        // The raw name field; the display chain never reads it, only getRealName does.
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUsername() {
        // Returns baiduId, the last named source in buildDisplayName before the imid.
        return baiduId;
    }

    public String getRemark() {
        // The raw remark; getDisplayName ranks it after the staff name.
        return remark;
    }

    @Override
    public long getImid() {
        return imId;
    }

    public long getId() {
        return imId;
    }

    public int getChatType() {
        // Constant 1 for every Friend, whatever its fields.
        return 1;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public String getHeaderMd5() {
        return headMd5;
    }

    public String getHead() {
        return headMd5;
    }

    public String getHeadIcon() {
        return headMd5;
    }

    public String getHeadUrl() {
        return headMd5;
    }

    /**
     * The head file name: headName if set, else the md5 with the ".jpg" extension.
     */
    public String getHeadFileName() {
        // E.g. headName empty and headMd5 "abc" gives "abc.jpg"; both empty gives an empty string.
        if (!TextUtils.isEmpty(headName)) {
            return headName;
        }
        return TextUtils.isEmpty(headMd5) ? "" : headMd5 + ".jpg";
    }

    /**
     * The parts of the head file name split at the dots.
     */
    public String[] getHeadFileParts() {
        // split drops trailing empty strings: "abc.jpg" gives {"abc", "jpg"} and an empty name
        // gives a one-element array holding the empty string.
        return getHeadFileName().split("\\.");
    }

    @Override
    public int getStatus() {
        return status;
    }

    public boolean isOnline() {
        // Only status 1 is online; 6 and every other value count as offline.
        return status == 1;
    }

    public int getClientType() {
        return terminalType;
    }

    public int getValidated() {
        return validated;
    }

    public boolean isValid() {
        // Everything but -1 counts as valid, including 0 and 2.
        return validated != -1;
    }

    /** The friend's validation as stored in the friends table's "validated" column (1 validated). */
    public int getValidFlag() {
        // Returns the same field as getValidated.
        return validated;
    }

    public void setValidFlag(int validFlag) {
        this.validated = validFlag;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBasicExt() {
        return basicExt;
    }

    public void setBasicExt(String basicExt) {
        this.basicExt = basicExt;
    }

    public String getDetailExt() {
        return detailExt;
    }

    public void setDetailExt(String detailExt) {
        this.detailExt = detailExt;
    }

    public String getEmail() {
        // Own email first, then the staff detail's email; null when neither exists.
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        return staffDetail == null ? null : staffDetail.getEmail();
    }

    public String getPhone() {
        // Order: phone, mobile, then the staff detail's mobile; tel and staffTel are not
        // consulted.
        if (!TextUtils.isEmpty(phone)) {
            return phone;
        }
        if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        }
        return staffDetail == null ? null : staffDetail.getMobile();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getStaffTel() {
        return staffTel;
    }

    public void setStaffTel(String staffTel) {
        this.staffTel = staffTel;
    }

    /**
     * The staff detail as its xml, or null.
     */
    public String getStaffDetail() {
        // Serialises the staff detail on each call; the staffDetail field holds the object itself.
        return staffDetail == null ? null : staffDetail.toXml();
    }

    public String getPosition() {
        return position;
    }

    public String getJobTitle() {
        // Returns position, the same value as getPosition.
        return position;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getCorpName() {
        return corpName;
    }

    public String getCorpDisplayName() {
        // Falls back to corpName when no display name was set.
        return !TextUtils.isEmpty(corpDisplayName) ? corpDisplayName : corpName;
    }

    public void setCorpDisplayName(String corpDisplayName) {
        this.corpDisplayName = corpDisplayName;
    }

    public boolean isCorpMember() {
        return corpMember;
    }

    /**
     * A friend of the user: friend type 1.
     */
    public boolean isFriend() {
        // Only friend type 1 counts; other values, 0 included, do not.
        return friendType == 1;
    }

    /**
     * In the contact list: a friend, or a user related to the current user.
     */
    public boolean isContact() {
        // E.g. friendType 0 with friendeeRelation 1 is a contact but not a friend.
        return isFriend() || friendeeRelation == 1;
    }

    public void setFriendType(int friendType) {
        this.friendType = friendType;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public int getRelationType() {
        // Same field as friendType, so setRelationType and setFriendType overwrite each other.
        return friendType;
    }

    public void setRelationType(int relationType) {
        this.friendType = relationType;
    }

    public String getDepartment() {
        // Own department first, then the staff detail's dept; null when neither exists.
        if (!TextUtils.isEmpty(department)) {
            return department;
        }
        return staffDetail == null ? null : staffDetail.getDept();
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public List<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(List<DepartmentEntity> departments) {
        // Stores the list reference as given; later edits to that list show through
        // getDepartments.
        this.departments = departments;
    }

    public List<EmployeeAttrEntity> getEmployeeAttrs() {
        return employeeAttrs;
    }

    public void setEmployeeAttrs(List<EmployeeAttrEntity> employeeAttrs) {
        this.employeeAttrs = employeeAttrs;
    }

    public List<MedalsEntity> getMedals() {
        return medals;
    }

    public void setMedals(List<MedalsEntity> medals) {
        this.medals = medals;
    }

    public String getEmployeeInfo() {
        return employeeInfo;
    }

    public void setEmployeeInfo(String employeeInfo) {
        this.employeeInfo = employeeInfo;
    }

    public String getFullPinyin() {
        return fullPinyin;
    }

    public void setFullPinyin(String fullPinyin) {
        this.fullPinyin = fullPinyin;
    }

    public GroupCard getGroupCard() {
        return groupCard;
    }

    public void setGroupCard(GroupCard groupCard) {
        this.groupCard = groupCard;
    }

    /** The second level of data has come: second_uflag, as the contact tree reads it. */
    public long getInfoTimestamp() {
        // Returns the full long, unlike getSecondInfoTime, which keeps only its low 32 bits.
        return secondUflag;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getSendTimeText() {
        return sendTimeText;
    }

    public void setSendTimeText(String sendTimeText) {
        this.sendTimeText = sendTimeText;
    }

    public String[] getShareImageUrls() {
        return shareImageUrls;
    }

    public void setShareImageUrls(String[] shareImageUrls) {
        // Stores the array as given; getShareImageUrls returns that same array.
        this.shareImageUrls = shareImageUrls;
    }

    /** The second level of data has come (1): second_uflag, as the profiles read it. */
    public int getSecondInfoTime() {
        // The cast keeps the low 32 bits, e.g. 4294967297 becomes 1.
        return (int) secondUflag;
    }

    public int getSecondInfoVersion() {
        return (int) secondUflag;
    }

    /** The third level of data has come (1): third_uflag, as the profiles read it. */
    public int getThirdInfoTime() {
        // Low 32 bits of thirdUflag, as with the second level.
        return (int) thirdUflag;
    }

    public int getThirdInfoVersion() {
        return (int) thirdUflag;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public long getFirstUflag() {
        return firstUflag;
    }

    public void setFirstUflag(long firstUflag) {
        this.firstUflag = firstUflag;
    }

    public long getSecondUflag() {
        return secondUflag;
    }

    public void setSecondUflag(long secondUflag) {
        this.secondUflag = secondUflag;
    }

    public long getThirdUflag() {
        return thirdUflag;
    }

    public void setThirdUflag(long thirdUflag) {
        this.thirdUflag = thirdUflag;
    }

    public int getIdentity() {
        // Reads friendType; setIdentity writes the same field.
        return friendType;
    }

    public void setIdentity(int identity) {
        this.friendType = identity;
    }

    public int getFriendeeRelation() {
        return friendeeRelation;
    }

    public void setFriendeeRelation(int friendeeRelation) {
        this.friendeeRelation = friendeeRelation;
    }

    public int getCorpRelation() {
        return corpRelation;
    }

    public void setCorpRelation(int corpRelation) {
        this.corpRelation = corpRelation;
    }

    @Override
    public boolean equals(Object o) {
        // Only imId is compared, and instanceof lets a subclass instance with the same imId
        // compare equal too.
        return o instanceof Friend && ((Friend) o).imId == imId;
    }

    @Override
    public int hashCode() {
        // Folds the long's halves as Long.hashCode does, so equal imIds give equal hashes.
        return (int) (imId ^ (imId >>> 32));
    }

    @Override
    public String toString() {
        return "Friend{imId=" + imId + ", baiduId=" + baiduId + ", status=" + status + "}";
    }

    public String getHeadName() {
        // Same value as getHeadFileName, so it falls back to the md5 name rather than returning
        // headName alone.
        return getHeadFileName();
    }

    /** The head (avatar md5), as the other head getters give it. */
    public String getHeadImage() {
        return headMd5;
    }

    /** Validation type 2 refuses every friend request (the add screen shows the same toast for it). */
    public boolean isAddForbidden() {
        // Compared against validated, the field that isValid tests for -1.
        return validated == 2;
    }
}

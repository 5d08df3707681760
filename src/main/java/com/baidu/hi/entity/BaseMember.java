package com.baidu.hi.entity;

import com.baidu.hi.BaseEntity;

/**
 * A member of a group or topic as member lists show it: the user's imid, the user when known,
 * and the section letter the list sorts under.
 */
public class BaseMember extends BaseEntity {

    /** row id or member id */
    public long id;

    /** imid of the member user */
    public long friendId;

    /** the member user's imid as the protocol names it; kept equal to friendId */
    public long imid;

    /** the member user, when loaded */
    public Friend friends;

    /** section letter: A-Z, "#" for others, "@" for the ones listed first */
    public String sortLetter;

    /** order among the members of the "@" section */
    public int sortWeight;

    public String getSortKey() {
        return sortLetter;
    }

    public int getSortWeight() {
        return sortWeight;
    }
}

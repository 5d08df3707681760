/*
 * Holds a team's id, names and head counts as public fields.
 */
package com.baidu.hi.entity;

public class TeamInfo {

    public long teamId;

    public String teamName;

    public int totalCount;

    public int memberCount;

    public int adminCount;

    public String displayName;

    @Override
    public String toString() {
        // The text leaves out memberCount and adminCount.
        return "teamId=" + teamId + ","
               + "teamName=" + teamName + ","
               + "totalCount=" + totalCount + ","
               + "displayName=" + displayName;
    }
}

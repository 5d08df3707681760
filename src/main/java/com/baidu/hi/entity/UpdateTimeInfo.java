/*
 * Holds the last-update times of six kinds of user data: user queries, teams, blocks, friends,
 * groups and topics. These are copied field by field from a timestamp response or filled directly.
 */
package com.baidu.hi.entity;

import com.baidu.hi.bean.response.TimestampResponse;

public class UpdateTimeInfo {

    public long queryUserTime;
    public long teamTime;
    public long blockTime;
    public long friendTime;
    public long groupTime;
    public long topicTime;


    public UpdateTimeInfo() {

    }

    @Override
    public String toString() {
        // The labels carry a "get" prefix that the field names do not.
        return "UpdateTime [queryUserTime=" + queryUserTime + ", getTeamTime=" + teamTime + ", getBlockTime=" + blockTime
               + ", getFriendTime=" + friendTime + ", getGroupTime=" + groupTime + ", getTopicTime=" + topicTime + "]";
    }

    /**
     * Copies all six times from the response; msg must not be null.
     */
    public UpdateTimeInfo(TimestampResponse msg) {
        teamTime = msg.teamTime;
        friendTime = msg.friendTime;
        blockTime = msg.blockTime;
        groupTime = msg.groupTime;
        queryUserTime = msg.queryUserTime;
        topicTime = msg.topicTime;
    }
}

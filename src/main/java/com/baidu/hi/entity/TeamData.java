/*
 * Pairs one team's info with the list of its member friends.
 */
package com.baidu.hi.entity;

import java.util.List;

public class TeamData {

    public TeamInfo teamInfo;
    public List<Friend> members;
}

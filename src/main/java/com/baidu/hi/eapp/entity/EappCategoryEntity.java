/*
 * Represents one category row in the app list, holding its name, sort order, class ID and the
 * agent IDs it groups. It shares the EappItem base with EappEntity and returns view type 2 where
 * that class returns 1, so a mixed list can tell category rows from app rows. The class ID decides
 * equality, and the order value decides sorting.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;

import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.utils.CommonUtils;

import java.util.List;

public class EappCategoryEntity extends EappItem implements Comparable {

    private boolean isFirst;
    private String name; // 标签名
    private int order;//排序标志
    private int classId;// 1: 常用
    /**
     * The list is kept by reference exactly as passed to setAgentIds, so later changes to the
     * caller's list are visible here.
     */
    private List<Long> agentIds; // 应用ID列表

    public void setOrder(int order) {
        this.order = order;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public List<Long> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<Long> agentIds) {
        this.agentIds = agentIds;
    }

    public boolean isCommon() {
        // True only for class ID 1. Every other value, including the default 0, counts as not
        // common.
        return classId == 1;
    }

    /**
     * 是否是推荐应用
     */
    public boolean isRecommended() {
        // Both the official-corp check from CorpLogic and an exact match of the name against the
        // literal must hold. The name is read only when the first check passes, and at that point
        // it must be non-null.
        return CorpLogic.getInstance().isOfficialCorp() && name.equals("推荐应用");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        // Returns 2, unlike EappEntity's 1, so views holding EappItem objects can pick a layout
        // per row.
        return 2;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof EappCategoryEntity) {
            //根据classId比较实体Item是否相同
            long classId = ((EappCategoryEntity) o).getClassId();
            // Only classId is compared: two categories with different names or orders but the same
            // class ID are equal.
            return classId == getClassId();
        }
        // Objects that are not categories fall back to the base class equality.
        return super.equals(o);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast is unchecked, so passing anything other than an EappCategoryEntity throws
        // ClassCastException. The result comes from CommonUtils.compare on the two order values
        // alone.
        EappCategoryEntity g1 = (EappCategoryEntity) o;
        return CommonUtils.compare(order,g1.order);
    }

    @Override
    public String toString() {
        // Prints every field for logging, with agentIds rendered through the list's own toString.
        return "EappCategoryEntity{" +
                "name='" + name + '\'' +
                ", isFirst=" + isFirst +
                ", order=" + order +
                ", classId=" + classId +
                ", agentIds=" + agentIds +
                '}';
    }
}

/*
 * Employee record whose departments, attributes and medals arrive as JSON strings and are turned
 * into lists only when the parseAndGet methods are called. The department and attribute lists are
 * parsed once and then reused while they stay non-empty, but the medal list is parsed again on
 * every call. Parse errors are caught and logged, leaving the previous list in place. copyFrom
 * copies the plain fields and raw JSON strings from another instance.
 */
package com.baidu.hi.eapp.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseEntity;
import com.baidu.hi.eapp.entity.json.DepartmentJsonEntity;
import com.baidu.hi.eapp.entity.json.EmployeeAttributeJsonEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmployeeEntity extends BaseEntity {

    private static final String TAG = "EmployeeEntity";

    private long uid;
    private long corpId;
    private String userId;
    private String name;
    /**
     * Raw JSON array of departments; parseDepartments turns it into deptEntities on demand.
     */
    private String departments;

    /**
     * Cache filled by parseDepartments; it is final, so it is cleared and refilled rather than
     * replaced.
     */
    private final List<DepartmentEntity> deptEntities = new ArrayList<>();

    private String position;
    private String mobile;
    private String email;

    private String cardAvatar;

    /**
     * Raw JSON array of attributes that parseAttr reads into attrEntities.
     */
    private String attr;

    private long lm;
    private long dataCode;
    private long localUpdateTime;
    private long status;
    private long order;
    private String medals;
    private boolean topMgr;

    private int contact_tree_flag;
    /**
     * A copy-on-write list, so a reader iterating it gets no ConcurrentModificationException if
     * parseAttr clears and refills it at the same time.
     */
    private final List<EmployeeAttrEntity> attrEntities = new CopyOnWriteArrayList<>();
    /**
     * Not final: a successful parseMedals replaces the whole list with the one fastjson returns.
     */
    private List<MedalsEntity> medalsEntities = new ArrayList<>();

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartments() {
        return departments;
    }

    public void setDepartments(String departments) {
        this.departments = departments;
    }

    /**
     * The corpId argument is not stored; parsed departments take this object's own corpId field
     * instead.
     */
    public void setDepartments(String departments, long corpId) {
        this.departments = departments;
    }

    /**
     * Parses only while the cache is empty and departments is non-empty. Once the cache is filled,
     * a later setDepartments does not re-parse, so the returned list keeps the old departments.
     */
    public List<DepartmentEntity> parseAndGetDepartmentEntities() {
        if (deptEntities.isEmpty() && !TextUtils.isEmpty(departments)) {
            parseDepartments(departments, corpId);
        }
        return deptEntities;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCardAvatar() {
        return cardAvatar;
    }

    public void setCardAvatar(String cardAvatar) {
        this.cardAvatar = cardAvatar;
    }

    /**
     * Follows the same cache rule as parseAndGetDepartmentEntities: an attr set after the first
     * successful parse is not read again.
     */
    public List<EmployeeAttrEntity> parseAndGetEntities() {
        if (attrEntities.isEmpty() && !TextUtils.isEmpty(attr)) {
            parseAttr(attr);
        }
        return attrEntities;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getAttr() {
        return attr;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public long getDataCode() {
        return dataCode;
    }

    public void setDataCode(long dataCode) {
        this.dataCode = dataCode;
    }

    public long getLocalUpdateTime() {
        return localUpdateTime;
    }

    public void setLocalUpdateTime(long localUpdateTime) {
        this.localUpdateTime = localUpdateTime;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public int getContact_tree_flag() {
        return contact_tree_flag;
    }

    public void setContact_tree_flag(int contact_tree_flag) {
        this.contact_tree_flag = contact_tree_flag;
    }

    public String getMedals() {
        return medals;
    }

    public void setMedals(String medals) {
        this.medals = medals;
    }

    public boolean isTopMgr() {
        return topMgr;
    }

    public void setTopMgr(boolean topMgr) {
        this.topMgr = topMgr;
    }

    /**
     * Has no cache check: every call with non-empty medals parses the string again and replaces
     * medalsEntities. With empty medals it returns the current list, which starts out empty.
     */
    public List<MedalsEntity> parseAndGetMedals() {
        if (!TextUtils.isEmpty(medals)) {
            parseMedals(medals);
        }
        return medalsEntities;
    }


    private void parseMedals(String medals) {
        if (!TextUtils.isEmpty(medals)) {
            try {
                // On bad JSON the exception is logged and medalsEntities keeps its previous value.
                medalsEntities = JSON.parseArray(medals, MedalsEntity.class);
            } catch (Exception e) {
                LogUtil.E(TAG, "parse medals error");
            }
        }
    }

    private void parseAttr(String attr) {
        if(!TextUtils.isEmpty(attr)){
            try {
                List<EmployeeAttributeJsonEntity> list = JSON.parseArray(attr, EmployeeAttributeJsonEntity.class);
                // A null or empty result leaves attrEntities untouched, so earlier entries
                // survive.
                if (list != null && list.size() > 0) {
                    attrEntities.clear();
                    for (EmployeeAttributeJsonEntity item : list) {
                        if (item != null) {
                            EmployeeAttrEntity entity = new EmployeeAttrEntity();
                            entity.setName(item.getName());
                            entity.setValue(item.getValue());
                            entity.setTp(item.getTp());
                            entity.setValues(item.getValues());
                            attrEntities.add(entity);
                        }
                    }
                    // Clears the temporary parse result once its items are copied.
                    list.clear();
                }
            } catch (Exception e) {
                LogUtil.E(TAG, "parse attr error");
            }
        }
    }


    private void parseDepartments(String departments, long corpId) {
        if(!TextUtils.isEmpty(departments)){
            try {
                // Each non-null item becomes a DepartmentEntity with only corpId, id and name set;
                // null items are skipped, so a three-item array with one null yields two entries.
                List<DepartmentJsonEntity> list = JSON.parseArray(departments, DepartmentJsonEntity.class);
                if (list != null && list.size() > 0) {
                    deptEntities.clear();
                    for (DepartmentJsonEntity item : list) {
                        if (item != null) {
                            DepartmentEntity entity = new DepartmentEntity();
                            entity.setCorpId(corpId);
                            entity.setDepartmentId(item.getDept_id());
                            entity.setDepartmentName(item.getName());
                            deptEntities.add(entity);
                        }
                    }
                    list.clear();
                }
            } catch (Exception e) {
                // deptEntities keeps whatever it held before the failed parse.
                LogUtil.E(TAG, "parse deparments error corpId = " + corpId);
            }
        }
    }

    /**
     * A null source changes nothing. The department and attribute lists already parsed on this
     * object are not touched, and since their parse methods skip a non-empty cache, they keep
     * reflecting the old strings.
     */
    public void copyFrom(EmployeeEntity entity) {
        if (entity != null) {
            setUid(entity.getUid());
            setCorpId(entity.getCorpId());
            setUserId(entity.getUserId());
            setName(entity.getName());
            setDepartments(entity.getDepartments(), entity.getCorpId());
            setPosition(entity.getPosition());
            setMobile(entity.getMobile());
            setEmail(entity.getEmail());
            setAttr(entity.getAttr());
            setLm(entity.getLm());
            setDataCode(entity.getDataCode());
            setLocalUpdateTime(entity.getLocalUpdateTime());
            setStatus(entity.getStatus());
            setOrder(entity.getOrder());
            setMedals(entity.getMedals());

        }
    }

}

/*
 * Groups one user's medal list with that user's uid and a data_code, exposed through getters and
 * setters.
 */
package com.baidu.hi.eapp.entity.json;

import com.baidu.hi.BaseEntity;

import java.util.List;

public class MedalsDataEntity extends BaseEntity {
    private long uid;
    /**
     * Kept as data_code with matching accessors, so the property name stays data_code without any
     * JSON annotation.
     */
    private int data_code;
    private List<MedalsEntity> medalsEntityList;

    public long getUid() {
        return uid;
    }

    /**
     * The list is appended as a whole, so each MedalsEntity prints through its own toString, and a
     * null list prints as null.
     */
    @Override
    public String toString() {
        return "MedalsDataEntity{" +
                "uid=" + uid +
                ", data_code=" + data_code +
                ", medalsEntityList=" + medalsEntityList +
                '}';
    }

    public List<MedalsEntity> getMedalsEntityList() {
        return medalsEntityList;
    }

    public void setMedalsEntityList(List<MedalsEntity> medalsEntityList) {
        this.medalsEntityList = medalsEntityList;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getData_code() {
        return data_code;
    }

    public void setData_code(int data_code) {
        this.data_code = data_code;
    }
}

/*
 * Mutable holder of one attribute in the server's form, with the same four fields as
 * EmployeeAttrEntity: name, value, tp and values.
 */
package com.baidu.hi.eapp.entity.json;

/**
 * An attribute of an employee as the server sends it.
 */
public class EmployeeAttributeJsonEntity {
    private String name;
    private String value;
    private int tp;
    /**
     * The array is kept and returned by reference, not copied.
     */
    private String[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTp() {
        return tp;
    }

    public void setTp(int tp) {
        this.tp = tp;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}

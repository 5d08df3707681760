package com.baidu.hi.eapp.entity;

/**
 * One attribute of an employee's profile.
 */
public class EmployeeAttrEntity {
}

package com.baidu.hi.entity;

import java.util.List;

/**
 * The employees listed under one department.
 */
public class EmployeeGroup {

    public List<Friend> employees;
}

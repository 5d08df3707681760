package com.baidu.hi.eapp.entity.json;

/**
 * A medal shown on an employee's profile.
 */
public class MedalsEntity {
}

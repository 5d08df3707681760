package com.baidu.hi.entity;

/**
 * A group of the contact select tree whose children are loaded as sub sorts.
 */
public class ContactsSortGroup extends ContactsGroupItem {
}

package com.baidu.hi.eapp.entity;

/**
 * The content of a command the company service issues to the client (see IssueCommandEntity):
 * each kind of command has its own subclass.
 */
public abstract class CommandEntity {
}

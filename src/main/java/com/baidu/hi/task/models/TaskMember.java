/*
 * Plain public-field holder for one task member record, with no methods.
 */
package com.baidu.hi.task.models;

public class TaskMember {

    public long taskId;

    public String name;

    public long imid;

    public String email;

    public int type;

    public int status;

    public int extraInt;

    public String extraString;
}

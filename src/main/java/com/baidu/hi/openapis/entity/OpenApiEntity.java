/*
 * Plain mutable holder of public fields describing an open API entry; it has no behaviour.
 */
package com.baidu.hi.openapis.entity;

public class OpenApiEntity {
    public long imid;
    public int type;
    public String channel;
    public long agentId;
    public String displayResult;
    public String url;
    public String data;

    public int codeType;
    public String name;

}

/*
 * Top-level result object that pairs a Content, which leads on to JsonRes and Results, with a
 * Result record; only content has a getter.
 */
package com.baidu.hi.voicecontrol.model;

public class OriginResult {
	private Content content;
	private Result result;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "OriginResult [content=" + content + ", result=" + result + "]";
    }
}

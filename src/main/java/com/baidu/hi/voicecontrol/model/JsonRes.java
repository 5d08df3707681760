/*
 * Holds recognition output: the raw text, its parsed text strings and a list of Results entries.
 * OriginResult reaches it through Content.getJsonRes, and toString prints all three fields.
 */
package com.baidu.hi.voicecontrol.model;

import java.util.List;

public class JsonRes {
	private List<Results> results;
	private List<String> parsedText;
	private String rawText;

    public void setParsedText(List<String> parsedText) {
        this.parsedText = parsedText;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public List<Results> getResults() {
        return results;
    }

    public void setResults(List<Results> results) {
        this.results = results;
    }

    @Override
    public String toString() {
        return "JsonRes [parsedText=" + parsedText + ", rawText=" + rawText + ", results=" + results + "]";
    }
}

/*
 * Collects conference messages across one or more addConferences calls, next to an includeAll
 * choice fixed at construction and a filtered flag the caller sets. The list is created once and
 * handed out live, so later additions are visible to anyone already holding it, and appended
 * duplicates are kept.
 */
package com.baidu.hi.voice.conference;

import java.util.ArrayList;
import java.util.List;

import com.baidu.hi.voice.entities.ConferenceMessage;

public class ConfListFilter {
    private boolean filtered;
    private final boolean includeAll;
    private final List<ConferenceMessage> conferences;

    public ConfListFilter(final boolean includeAll) {
        conferences = new ArrayList<ConferenceMessage>();
        this.includeAll = includeAll;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(final boolean filtered) {
        this.filtered = filtered;
    }

    public List<ConferenceMessage> getConferences() {
        return conferences;
    }

    public void addConferences(List<ConferenceMessage> newConferences) {
        conferences.addAll(newConferences);
    }

    public boolean isIncludeAll() {
        return includeAll;
    }
}

package com.baidu.hi.conversation.builder;

import android.content.ContentValues;

/**
 * Base of the entity builders: the entity being built and the columns put for it so far.
 */
public abstract class BaseBuilder<T> {

    /** the entity being built */
    protected T value;

    /** the columns to write, put by the subclasses' put methods */
    protected final ContentValues values = new ContentValues();

    protected BaseBuilder() {
    }

    protected BaseBuilder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * Builds for another entity; the columns put so far stay.
     */
    public void setValue(T value) {
        this.value = value;
    }

    /**
     * The columns put so far (the live map).
     */
    public ContentValues getContentValues() {
        return values;
    }

    public ContentValues build() {
        return getContentValues();
    }
}

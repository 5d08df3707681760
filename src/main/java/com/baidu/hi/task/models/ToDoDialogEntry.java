/*
 * Carries one to-do entry (task id, title, date text, count and type) that can be passed through a
 * Parcel. Fields are private and are set only by the public constructor or the Parcel constructor.
 * Getters expose every field except type, which is still parceled and printed by toString.
 */
package com.baidu.hi.task.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ToDoDialogEntry implements Parcelable {
    private long taskId;
    private String title;
    private String date;
    private int count;
    private int type;

    public ToDoDialogEntry(long taskId, String title, String date, int count, int type) {
        this.taskId = taskId;
        this.title = title;
        this.date = date;
        this.count = count;
        this.type = type;
    }

    /**
     * Reads in the same order writeToParcel writes: taskId, title, date, count, type. Both methods
     * must change together, or later fields are read from the wrong position.
     */
    ToDoDialogEntry(Parcel in) {
        taskId = in.readLong();
        title = in.readString();
        date = in.readString();
        count = in.readInt();
        type = in.readInt();
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeInt(count);
        dest.writeInt(type);
    }

    /**
     * Required by Parcelable; createFromParcel builds through the package-private Parcel
     * constructor, and newArray allocates a plain array.
     */
    public static final Parcelable.Creator<ToDoDialogEntry> CREATOR = new Creator<ToDoDialogEntry>() {
        @Override
        public ToDoDialogEntry createFromParcel(Parcel source) {
            return createEntry(source);
        }

        @Override
        public ToDoDialogEntry[] newArray(int size) {
            return newEntryArray(size);
        }

        public ToDoDialogEntry createEntry(Parcel source){
            return new ToDoDialogEntry(source);
        }

        public ToDoDialogEntry[] newEntryArray(int size){
            return new ToDoDialogEntry[size];
        }
    };

    @Override
    public String toString() {
        return "ToDoDialogEntry{" +
                "taskId=" + taskId +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", count=" + count +
                ", type=" + type +
                '}';
    }
}

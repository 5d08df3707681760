/*
 * Runs an ordered list of VideoElements one after another for a single chat message and reports
 * progress through abstract hooks that subclasses implement. Subclasses fill the list in
 * initElements, which the constructor calls. run starts the loop only while state is 0, and resume
 * executes elements from currentIndex, advancing after each one. An element can stop the loop and
 * carry on asynchronously, and resumeAt restarts the loop from a chosen index. cancel stops the
 * current element and keeps the loop from running again.
 */
package com.baidu.hi.video.download;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.task2.TaskExecutor;
import com.baidu.hi.video.element.ElementController;
import com.baidu.hi.video.element.UploadVideoElement;
import com.baidu.hi.video.element.VideoElement;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionCluster implements ElementController, Runnable {
    private boolean paused;
    private boolean cancelled;
    private int state; // 0: ready, 1: cancelled, 2: failed, 3: finished
    private int currentIndex;
    private int priority;
    private boolean autoStart;
    int clusterType;
    private final List<VideoElement> elements = new ArrayList<>();
    final ChatInformation chatMessage;
    private TaskExecutor callback;
    TransactionCluster(ChatInformation chatInformation) {
        this(chatInformation, false);
    }
    TransactionCluster(ChatInformation chatInformation, boolean isWIFI) {
        chatMessage = chatInformation;
        paused = false;
        cancelled = false;
        state = 0;
        currentIndex = 0;
        // Called from the constructor, so subclass fields are not yet initialized; an override may
        // use only chatMessage and this.
        initElements(isWIFI);
    }

    protected abstract void onFinished();

    protected abstract void onCancelled();

    protected abstract void onFailed();

    protected abstract void onElementFinished();

    public abstract String getVideoData();

    private void start() {
        state = 0;
        resume();
    }

    public void cancel() {
        state = 1;
        // resumeAt does not clear this flag, so after a cancel any later resume skips the element
        // loop.
        cancelled = true;
        VideoElement currentElement = elements.get(currentIndex);
        currentElement.cancel();
        onCancelled();
    }

    private void resume() {
        VideoElement currentElement;
        while (currentIndex < elements.size() && !paused
                && !cancelled) {
            currentElement = elements.get(currentIndex);
            if (currentElement == null) {

                state = 2;
                onFailed();
                return;
            }

            // Return codes: -1 fails the cluster; 3 stops without advancing, except that an
            // UploadVideoElement restarts from index 1; 4 returns at once; 2 advances, then waits
            // after postStart; any other value advances to the next element.
            int ret = currentElement.execute(callback);
            if (ret == -1) {

                state = 2;
                onFailed();

                return;
            } else if (ret == 3) {
                if (currentElement instanceof UploadVideoElement) {
                    resumeAt(1);
                    return;
                }
                // currentIndex stays on this element, so the check below does not report
                // completion.
                break;
            } else if (ret == 4) {
                return;
            }

            currentIndex++;
            onElementFinished();

            // When the last element returns 2, the index is now past the end, so onFinished still
            // fires below, after postStart.
            if (ret == 2) {
                currentElement.postStart(callback);
                break;
            }

        }

        if (currentIndex >= elements.size()) {

            state = 3;
            onFinished();
        }
    }

    @Override
    public void run() {
        // A cluster that was cancelled, failed or finished is not restarted by run unless its
        // state is set back to 0.
        if (state == 0) {
            start();
        }
    }

    /**
     * Runs synchronously on the caller's thread. Example: resumeAt(1) on the four-element upload
     * executes elements from index 1 onward, until one of them stops the loop or all are done.
     */
    void resumeAt(int index) {
        currentIndex = index;
        state = 0;
        resume();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getClusterType() {
        return clusterType;
    }

    public void setClusterType(int clusterType) {
        this.clusterType = clusterType;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getMsgId() {
        return chatMessage == null ? 0 : chatMessage.getMsgId();
    }

    public int getChatType() {
        return chatMessage == null ? -1 : chatMessage.getMsgType();
    }

    public abstract int getType();

    protected abstract void initElements(boolean isWIFI);

    void addElement(VideoElement e){
        elements.add(e);
    }

    public abstract void setVideoData(String data);

    public void setCallback(TaskExecutor callback) {
        this.callback = callback;
    }
}

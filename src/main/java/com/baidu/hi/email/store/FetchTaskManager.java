/*
 * Runs email tasks on a shared pool of three threads and keeps a list of pending tasks. The list
 * lets repeated requests be dropped, lets running tasks be cancelled or given a new listener, and
 * lets finished tasks be removed. Every access to the list goes through a synchronized method of
 * the single instance.
 */
package com.baidu.hi.email.store;

import com.baidu.hi.utils.LogUtil;
import com.baidu.mail.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FetchTaskManager implements EmailTask.EmailTaskCallback{
    private static final String TAG = FetchTaskManager.class.getSimpleName();

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {
        static final FetchTaskManager instance= new FetchTaskManager();
    }

    public static FetchTaskManager getInstance(){
        return InstanceHolder.instance;
    }

    final private LinkedList<EmailTask> taskList = new LinkedList<>();
    final private ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * The callback is set before execute, so the completion call can remove the task from the
	 * list.
	 */
	public synchronized void addTask(EmailTask task){
		LogUtil.d(TAG, "addFetchTask:" + task);
        if (containsTask(task)){
            LogUtil.d(TAG, "addFetchTask: task exist");
            return;
        }
		taskList.add(task);
		task.setCallback(this);
        executor.execute(task);
	}
	
	/**
	 * Removes and cancels the first task that matches the item, returning its isNotifyOnFinish
	 * value read before cancel. Returning right after the removal keeps the loop from iterating a
	 * modified list.
	 */
	public synchronized boolean cancelTask(StoreItem item){
	    LogUtils.d(TAG, "Email::DEBUG, cancel Task:" + taskList.size());
        for (EmailTask task : taskList) {
            if (task.matchesItem(item)) {
                taskList.remove(task);
                boolean canCancel = task.isNotifyOnFinish();
                LogUtils.d(TAG, "Email::DEBUG, canCancel" + canCancel);
                task.cancel();
                return canCancel;
            }
        }
        return false;
	}
	
	private synchronized void removeTask(EmailTask task){
        LogUtil.d(TAG, "removeTask start " + taskList.size());
        taskList.remove(task);
        LogUtil.d(TAG, "removeTask end " + taskList.size());
	}
	
	@Override
	public void onTaskCompleted(EmailTask task) {
        if(!task.isCanceled()){
            removeTask(task);
        }
	}
	
	/**
	 * Swaps the listener of a pending task for the item and returns that task, or null when none
	 * matches.
	 */
	public synchronized EmailTask attachCallback(StoreItem item, EmailTask.EmailTaskListener listener){
        EmailTask matchTask = findTask(item);
        if(matchTask!=null){
            matchTask.setListener(listener);
            return matchTask;
        }
        return null;
	}
	
	private EmailTask findTask(StoreItem item) {
		EmailTask matchTask = null;
        Iterator<EmailTask> it = taskList.iterator();
        while(it.hasNext()){
            EmailTask task = it.next();
            if(task.matchesItem(item)){
            	matchTask = task;
            	break;
            }
        }
        return matchTask;
	}
	
	private boolean containsTask(EmailTask task){
		boolean contains = false;
		Iterator<EmailTask> it = taskList.iterator();
        while(it.hasNext()){
            EmailTask oldTask = it.next();
            if(oldTask.equals(task)){
            	contains = true;
            	break;
            }
        }
        return contains;
	}
	
}

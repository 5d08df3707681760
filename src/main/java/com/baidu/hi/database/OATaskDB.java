/*
 * Stores OA tasks in the "oatask" table of the current account's database and answers the lookup,
 * list and count queries over it. taskToContentValues and cursorToTask map each OATask field to a
 * named column and back; the base class reaches them through toValues and fromCursor, and its save
 * and replaceAll are routed to saveTask. upsertTask merges an incoming task into the row found by
 * local id or by server task id, keeping stored values where some incoming fields are zero or
 * null, and inserts only for an unseen task id. updateStatus changes a task's status together with
 * the time column that goes with the new status.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.task.models.OATask;

import java.util.List;

public class OATaskDB extends BaseDao {
	
    /**
     * Column list for the base class; "id" is the local row id, read back as taskDbId, and it is
     * the only column taskToContentValues does not write.
     */
    private static final String[] TASK_COLUMNS= {
		"id",
		"tid",
		"ctype",
		"ctarget",
		"src",
		"target",
		"cbdtarget",
		"title",
		"description",
		"location",
		"start_time",
		"end_time",
		"remind_time",
		"finish_time",
		"delete_time",
		"archive_time",
		"start_timezone",
		"local_event_id",
		"local_reminder_id",
		"organizer_imid",
		"organizer_bdid",
		"organizer_name",
		"organizer_email",
		"organizer_avatar",
		"has_alarm",
		"status",
		"level",
		"guests_can_modify",
		"guests_can_invite_others",
		"guests_can_see_guests",
		"duration",
		"all_day",
		"rrule",
		"rdate",
		"isrecipient"
	};

	@Override
	protected String getTable() {
		return "oatask";
	}
	
	@Override
	protected String[] getColumns() {
		return TASK_COLUMNS;
	}
	
    private OATaskDB(final String dbName) {
        super(dbName);
    }

    /**
     * Returns one instance per logged-in account, kept in utilsCache under the imid string plus a
     * suffix and created under the class lock after a second check; with a null or empty imid it
     * returns null, and reportCall runs either way.
     */
    public static OATaskDB getInstance() {
        OATaskDB retValue = null;
        final String currDbName = AccountUtil.getInstance().getImidString();
        if (null != currDbName && !currDbName.isEmpty()) {
            final String cacheKey = currDbName + "_OATaskDBUtil";
            retValue = (OATaskDB) utilsCache.get(cacheKey);
            if (null == retValue) {
                synchronized (OATaskDB.class) {
                    retValue = (OATaskDB) utilsCache.get(cacheKey);
                    if (null == retValue) {
                        retValue = new OATaskDB(currDbName);
                        utilsCache.put(cacheKey, retValue);
                    }
                }
            }
        }
        reportCall(retValue, currDbName, "OATaskDBUtil");
        return retValue;
    }

	/**
	 * Many generic fields are stored under named columns, such as extraString1 as start_timezone,
	 * extraLong1 and extraLong2 as local_event_id and local_reminder_id, and extraInt1 as
	 * has_alarm; cursorToTask reads back the same pairs, so the two methods must be changed in
	 * step. The local id is not written.
	 */
	public ContentValues taskToContentValues(final OATask task) {
		ContentValues retValue = new ContentValues();
		retValue.put("tid", task.taskId);
		retValue.put("ctype", task.chatType);
		retValue.put("ctarget", task.chatTarget);
		retValue.put("cbdtarget", task.cbdTarget);
		retValue.put("src", task.src);
		retValue.put("target", task.target);
		retValue.put("title", task.title);
		retValue.put("description", task.description);
		retValue.put("location", task.location);
		retValue.put("start_time", task.startTime);
		retValue.put("end_time", task.endTime);
		retValue.put("remind_time", task.remindTime);
		retValue.put("finish_time", task.finishTime);
		retValue.put("delete_time", task.removeTime);
		retValue.put("archive_time", task.archiveTime);
		retValue.put("start_timezone", task.extraString1);
		retValue.put("local_event_id", task.extraLong1);
		retValue.put("local_reminder_id", task.extraLong2);
		retValue.put("organizer_imid", task.creatorId);
		retValue.put("organizer_bdid", task.creatorAccount);
		retValue.put("organizer_name", task.creatorName);
		retValue.put("organizer_email", task.extraString2);
		retValue.put("organizer_avatar", task.extraString3);
		retValue.put("has_alarm", task.extraInt1);
		retValue.put("status", task.status);
		retValue.put("level", task.extraInt2);
		retValue.put("guests_can_modify", task.extraInt3);
		retValue.put("guests_can_invite_others", task.extraInt4);
		retValue.put("guests_can_see_guests", task.extraInt5);
		retValue.put("duration", task.extraString4);
		retValue.put("all_day", task.extraInt8);
		retValue.put("rrule", task.extraString5);
		retValue.put("rdate", task.extraString6);
		retValue.put("isrecipient", task.isRecipient);
		
		return retValue;
	}

	@Override
	public ContentValues toValues(final Object entity) {
		return taskToContentValues((OATask) entity);
	}

    @Override
    public Object fromCursor(final Cursor cursor) {
        return cursorToTask(cursor);
    }

	/**
	 * Sends base-class saves through saveTask so they merge into an existing row instead of always
	 * inserting.
	 */
	@Override
	public boolean save(final Object entity) {
		return saveTask((OATask) entity);
	}

	/**
	 * Each column is looked up by name, so the cursor must include all of them, the local id among
	 * them.
	 */
	public OATask cursorToTask(final Cursor cursor) {
		OATask retValue = new OATask();
		retValue.taskDbId= cursor.getLong(cursor.getColumnIndex("id"));
		retValue.taskId = cursor.getLong(cursor.getColumnIndex("tid"));
		retValue.chatType = cursor.getInt(cursor.getColumnIndex("ctype"));
		retValue.chatTarget = cursor.getInt(cursor.getColumnIndex("ctarget"));
		retValue.cbdTarget = cursor.getString(cursor.getColumnIndex("cbdtarget"));
		retValue.src = cursor.getInt(cursor.getColumnIndex("src"));
		retValue.target = cursor.getInt(cursor.getColumnIndex("target"));
		retValue.title = cursor.getString(cursor.getColumnIndex("title"));
		retValue.description = cursor.getString(cursor.getColumnIndex("description"));
		retValue.location = cursor.getString(cursor.getColumnIndex("location"));
		retValue.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
		retValue.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
		retValue.remindTime = cursor.getLong(cursor.getColumnIndex("remind_time"));
		retValue.finishTime = cursor.getLong(cursor.getColumnIndex("finish_time"));
		retValue.removeTime = cursor.getLong(cursor.getColumnIndex("delete_time"));
		retValue.archiveTime = cursor.getLong(cursor.getColumnIndex("archive_time"));
		retValue.extraString1 = cursor.getString(cursor.getColumnIndex("start_timezone"));
		retValue.extraLong1 = cursor.getLong(cursor.getColumnIndex("local_event_id"));
		retValue.extraLong2 = cursor.getLong(cursor.getColumnIndex("local_reminder_id"));
		retValue.creatorId = cursor.getLong(cursor.getColumnIndex("organizer_imid"));
		retValue.creatorAccount = cursor.getString(cursor.getColumnIndex("organizer_bdid"));
		retValue.creatorName = cursor.getString(cursor.getColumnIndex("organizer_name"));
		retValue.extraString2 = cursor.getString(cursor.getColumnIndex("organizer_email"));
		retValue.extraString3 = cursor.getString(cursor.getColumnIndex("organizer_avatar"));
		retValue.extraInt1 = cursor.getInt(cursor.getColumnIndex("has_alarm"));
		retValue.status = cursor.getInt(cursor.getColumnIndex("status"));
		retValue.extraInt2 = cursor.getInt(cursor.getColumnIndex("level"));
		retValue.extraInt3 = cursor.getInt(cursor.getColumnIndex("guests_can_modify"));
		retValue.extraInt4 = cursor.getInt(cursor.getColumnIndex("guests_can_invite_others"));
		retValue.extraInt5 = cursor.getInt(cursor.getColumnIndex("guests_can_see_guests"));
		retValue.extraString4 = cursor.getString(cursor.getColumnIndex("duration"));
		retValue.extraInt8= cursor.getInt(cursor.getColumnIndex("all_day"));
		retValue.extraString5= cursor.getString(cursor.getColumnIndex("rrule"));
		retValue.extraString6= cursor.getString(cursor.getColumnIndex("rdate"));
		retValue.isRecipient = cursor.getInt(cursor.getColumnIndex("isrecipient"));

		return retValue;
	}

    /**
     * 返回最多500条状态为4的任务
     *
     * @return 返回任务列表
     */
    public List<OATask> getCompletedTasks() {
		String selection = "status =?";
		String[] selectionArgs = new String[]{Integer.toString(4)};
		// Descending by finish time, ties broken by start time and then server task id.
		String sortOrder = "finish_time desc, start_time desc, tid desc";

		return findListWithOrder(selection, selectionArgs, sortOrder, Integer.toString(500));
	}

    /**
     * 按给定排序返回状态为0、1、2、3、-1的任务
     *
     * @param orderBy 对任务排序的SQL
     * @return 返回任务列表
     */
	public List<OATask> getTasksOrderedBy(final String orderBy) {
		// The where clause and its arguments come from two helpers whose five placeholders and
		// five values must stay in the same count and order; statuses 4, 5 and 6 are left out.
		String selection = buildActiveStatusWhere().toString();
		String[] selectionArgs= getActiveStatusArgs();
		return findListBy(selection, selectionArgs, orderBy);
	}

	/**
	 * Uses the same filter as getTasksOrderedBy, so the count matches the length of that list.
	 */
	public int countActiveTasks() {
		String selection = buildActiveStatusWhere().toString();
		String[] selectionArgs= getActiveStatusArgs();
		return countWhere(selection, selectionArgs);
	}
	
	/**
	 * Produces "status=? or status=? or status=? or status=? or status=?" with no surrounding
	 * parentheses, so adding an "and" condition would need the clause wrapped first.
	 */
	private StringBuilder buildActiveStatusWhere() {
	    StringBuilder retValue = new StringBuilder();
	    retValue.append("status").append("=? or ")
	    .append("status").append("=? or ")
	    .append("status").append("=? or ")
	    .append("status").append("=? or ")
	    .append("status").append("=?");
	    
	    return retValue;
	}
	
	/**
	 * Values in placeholder order: 0, 1, 2, 3, then -1.
	 */
	private String[] getActiveStatusArgs() {
		return new String[]{
			    Integer.toString(0),
			    Integer.toString(1),
			    Integer.toString(2),
			    Integer.toString(3),
			    Integer.toString(-1)
			};
	}
	
    /**
     * 取一条状态为4的任务
     *
     * @return 返回任务，没有时为null
     */
    public OATask getLatestCompletedTask() {
        OATask result = null;
        String whereClause = "status =?";
        String[] whereArgs = new String[]{Integer.toString(4)};
        // Takes the first row the base class returns for status 4; an empty result gives null.
        final List<OATask> data = topRows(1, whereClause, whereArgs);
        if (data.size() != 0) {
            result = data.get(0);
        }
        return result;
    }

    /**
     * Returns false for a task id of 0 or when no row has that server id, and true without writing
     * when the status is already the new one. Otherwise it writes the status plus one time column
     * chosen by the new status: -1 and 0 set start_time, 1 end_time, 2 remind_time, 4 finish_time,
     * 5 archive_time, 6 delete_time, while other values such as 3 change only the status. Example:
     * updateStatus(42, 4, t) on a task in status 0 writes status 4 and finish_time t.
     */
    public boolean updateStatus(final long taskID, final int newStatus, final long timeInfo) {
        boolean retValue = false;
        if (0 != taskID) {
            // Looks up by server task id (tid), not by the local row id.
            final OATask task = getTaskByTaskId(taskID);
            if (null != task) {
                if (task.status == newStatus) {
                    retValue = true;
                } else {
                    final ContentValues values = new ContentValues();
                    values.put("status", newStatus);
                    switch (newStatus) {
                        case -1:
                        case 0:
                            values.put("start_time", timeInfo);
                            break;
                        case 1:
                            values.put("end_time", timeInfo);
                            break;
                        case 2:
                            values.put("remind_time", timeInfo);
                            break;
                        case 4:
                            values.put("finish_time", timeInfo);
                            break;
                        case 5:
                            values.put("archive_time", timeInfo);
                            break;
                        case 6:
                            values.put("delete_time", timeInfo);
                            break;
                        default:
                            break;
                    }
                    // The update is keyed on the tid column, matching the lookup above.
                    retValue = updateField(values, "tid", taskID);
                }
            }
        }
        return retValue;
    }

    /**
     * Nothing is deleted first: each task is merged or inserted on its own, and the boolean from
     * saveTask is dropped, so a failed task does not stop the rest.
     */
    @Override
    public void replaceAll(final List dataList) {
        final List<OATask> commitList = (List<OATask>) dataList;
        for (final OATask task : commitList) {
            saveTask(task);
        }
    }

	 /**
	  * upsertTask reports failure as -1, so any local id of zero or more counts as saved.
	  */
	 public boolean saveTask(final OATask task) {
		return upsertTask(task) > -1;
	}
	 
	/**
	 * 按本地id或任务id合并到已有记录，按任务id找不到时插入新记录
	 *
	 * @return 本地id，失败时为-1
	 */
	public long upsertTask(final OATask task) {
		// The local id is checked before the server task id. The result is -1 for a null task,
		// when both ids are 0, when the local id has no stored row (no insert happens on that
		// path), or when the update fails.
		long retValue = -1;
		if (null != task) {
			if (0 != task.taskDbId) {
				OATask old = getTaskById(task.taskDbId);
				if (null != old) {
        			// Merge rules: taskId, isRecipient, status, remindTime and endTime are always
        			// overwritten; src, target, creatorId, startTime, removeTime and archiveTime
        			// only when the incoming value is nonzero; the string fields only when
        			// non-null. Columns not touched here, such as location and the chat fields,
        			// keep their stored values. On this path finishTime is always overwritten.
        			old.taskId =  task.taskId;
        			old.isRecipient = task.isRecipient;
        			if (0 != task.src) {
        				old.src = task.src;
        			}
        			if (0 != task.target) {
        				old.target = task.target;
        			}
        			if (null != task.creatorAccount) {
        				old.creatorAccount = task.creatorAccount;
        			}
        			if (0 != task.creatorId) {
        				old.creatorId = task.creatorId;
        			}
        			if (null != task.extraString3) {
        				old.extraString3 = task.extraString3;
        			}
        			if (null != task.extraString2) {
        				old.extraString2 = task.extraString2;
        			}
        			if (null != task.creatorName) {
        				old.creatorName = task.creatorName;
        			}
        			if (null != task.title) {
        				old.title = task.title;
        			}
        			if (null != task.description) {
        				old.description = task.description;
        			}
        			old.status = task.status;
        			if (0 != task.startTime) {
        				old.startTime = task.startTime;
        			}
					old.remindTime = task.remindTime;
		        	old.endTime = task.endTime;
        			old.finishTime =  task.finishTime;
        			if (0 != task.removeTime) {
        				old.removeTime = task.removeTime;
        			}
        			if (0 != task.archiveTime) {
        				old.archiveTime = task.archiveTime;
        			}

        			// Writes the merged row back by local id and returns that id on success.
        			if (updateById(old, old.taskDbId)) {
        				retValue  = old.taskDbId;
        			}
				}
			} else if (0 != task.taskId) {
				// Same merge against the row found by server task id, except that finishTime is
				// kept when the incoming one is 0: a stored finishTime of 500 stays 500 here, but
				// becomes 0 through the local-id path.
				OATask old = getTaskByTaskId(task.taskId);
				if (null != old) {
					old.taskId =  task.taskId;
					old.isRecipient = task.isRecipient;
					if (0 != task.src) {
						old.src = task.src;
					}
					if (0 != task.target) {
						old.target = task.target;
					}
					if (null != task.creatorAccount) {
						old.creatorAccount = task.creatorAccount;
					}
					if (0 != task.creatorId) {
						old.creatorId = task.creatorId;
					}
					if (null != task.extraString3) {
						old.extraString3 = task.extraString3;
					}
					if (null != task.extraString2) {
						old.extraString2 = task.extraString2;
					}
					if (null != task.creatorName) {
						old.creatorName = task.creatorName;
					}
					if (null != task.title) {
						old.title = task.title;
					}
					if (null != task.description) {
						old.description = task.description;
					}
					old.status = task.status;
					if (0 != task.startTime) {
						old.startTime = task.startTime;
					}
					old.remindTime = task.remindTime;
					old.endTime = task.endTime;
					if (0 != task.finishTime) {
						old.finishTime =  task.finishTime;
					}
					if (0 != task.removeTime) {
						old.removeTime = task.removeTime;
					}
					if (0 != task.archiveTime) {
						old.archiveTime = task.archiveTime;
					}

					if (updateByTaskId(old, old.taskId)) {
						retValue  = old.taskDbId;
					}
				} else  {
					// An unseen server task id is inserted as given, and the value from
					// insertValue becomes the result.
					retValue = super.insertValue(task);
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Returns the first row with this server task id, or whatever findOneOrdered gives when none
	 * matches.
	 */
	public OATask getTaskByTaskId(final long taskId) {
		String where = "tid=?";
        String[] whereArgs = new String[]{Long.toString(taskId)};
		return (OATask) findOneOrdered(where, whereArgs, null);
	}
	
	/**
	 * Looks up by local row id, despite the parameter name.
	 */
	public OATask getTaskById(final long taskId) {
		return (OATask) get(taskId);
	}

	private boolean updateByTaskId(final OATask task, final long taskId) {
		return updateByColumn("tid", task, taskId);
	}
	
	private boolean updateById(final OATask task, final long taskId) {
		return updateByRowId(task, taskId);
	}

	/**
	 * 取状态为-1、会话类型为3或4且自己为接收者的任务
	 * @return 任务列表
	 */
	public List<OATask> getPendingInvitations() {
		// The parentheses keep the two chat types inside the "and": status -1, chat type 3 or 4,
		// and isrecipient 1.
		String whereClause = "status=? and (ctype=? or ctype=?) and isrecipient=?";

		String[] whereArgs = new String[]{
				Integer.toString(-1),
				Integer.toString(3),
				Integer.toString(4),
				Integer.toString(1)};
		return findListBy(whereClause, whereArgs, null);

	}

	/**
	 * 取状态为-1且自己为接收者的任务
	 */
	public List<OATask> getPendingRecipientTasks() {
		// Same as getPendingInvitations without the chat type filter, so its result includes every
		// task that method returns.
		String whereClause = "status=? and isrecipient=?";
		String[] whereArgs = new String[]{
				Integer.toString(-1),
				Integer.toString(1)};

		return findListBy(whereClause, whereArgs, null);

	}

}

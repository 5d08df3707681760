/*
 * Shared logic for the logger subclasses, each of which passes its own table keyed first by group
 * and then by log type.
 */
package com.baidu.hi.debug;

import java.util.Hashtable;

class DebugLogBase {

    /**
     * 记录log
     *
     * @param group 组的key
     * @param type  type的key
     * @param text  记录的友好文本
     * @param logs  存放的集合
     */
    static void logEvent(String group, String type, String text, Hashtable<String, Hashtable<String, LogSession>> logs) {
        LogSession log;
        // Lookup-or-create runs under the table's lock so two threads logging the same group and
        // type share one LogSession; appending happens after the lock is released.
        synchronized (logs) {
            Hashtable<String, LogSession> g = logs.get(group);
            if (g == null) {
                g = new Hashtable<String, LogSession>();
                logs.put(group, g);
            }

            log = g.get(type);
            if (log == null) {
                log = new LogSession(type);
                g.put(type, log);
            }
        }

        // WebApp log 的条目不重复记录
        if (group.equals("WebApp log")) {
            log.addUnique(text, true);
        } else {
            log.addEntry(text);
        }
    }

    /**
     * 清理log
     */
    static void clearLogs(Hashtable<String, Hashtable<String, LogSession>> logs) {
        logs.clear();
    }

}

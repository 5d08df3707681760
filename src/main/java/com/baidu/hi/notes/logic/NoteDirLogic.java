/*
 * Saves a note directory entity through the NotesDirDao singleton, with its own lazily created
 * singleton; a null entity or a null DAO is skipped without error.
 */
package com.baidu.hi.notes.logic;

import com.baidu.hi.notes.bean.NotesDirEntity;
import com.baidu.hi.notes.database.NotesDirDao;

/**
 * 笔记目录
 *
 */
public class NoteDirLogic {
    private static volatile NoteDirLogic instance;

    private NoteDirLogic() {}
    public static NoteDirLogic getInstance() {
        if (instance == null) {
            synchronized (NoteDirLogic.class) {
                if (instance == null) {
                    instance = new NoteDirLogic();
                }
            }
        }
        return instance;
    }

    public void saveDir(NotesDirEntity entity) {
        if (entity != null) {
            NotesDirDao dao = NotesDirDao.getInstance();

            if(dao != null){
                dao.save(entity);
            }
        }
    }
}

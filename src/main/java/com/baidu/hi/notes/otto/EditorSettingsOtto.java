package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.EditorSettings;

/**
 * Carries the editor toolbar settings sent by the note page.
 */
public class EditorSettingsOtto extends BaseEvent {
    private EditorSettings editorSettings;

    public EditorSettings getEditorSettings() {
        return editorSettings;
    }

    public void setEditorSettings(EditorSettings editorSettings) {
        this.editorSettings = editorSettings;
    }
}

package com.music.library.manager.musicaf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.music.library.manager.musicaf.core.AppState;

/**
 * Writes the tags of the TagWriter that TagEditorActivity stored in AppState before binding.
 */
public class TagEditorService extends Service {

    private final IBinder binder = new TagEditorBinder();

    public class TagEditorBinder extends Binder {
        public TagEditorService getService() {
            return TagEditorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppState.getTagWriter().startWriting();
        return binder;
    }

    /**
     * Asks for onRebind, so a bind after every client has unbound writes again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        AppState.getTagWriter().startWriting();
    }
}

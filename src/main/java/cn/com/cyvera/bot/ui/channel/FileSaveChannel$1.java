package cn.com.cyvera.bot.ui.channel;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import cn.com.cyvera.bot.voice.SceneVoicePlaybackManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The file-save channel's callback for the document the user created (classId 0, an
 * ActivityResultCallback given its Uri, or null when the picker was cancelled). The shrinker merged
 * into it the read-aloud lease's stop callback (classId 1, given the stop message), which is why a
 * SceneVoiceForegroundLeases.Lease holds this type.
 */
public final class FileSaveChannel$1 implements ActivityResultCallback<Uri>, Function1<String, Unit> {
    public final int classId;
    public final Object target;
    public final Object owner;

    public FileSaveChannel$1(int classId, Object target, Object owner) {
        this.classId = classId;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Uri uri) {
        ((FileSaveChannel) this.target).onDocumentCreated(uri);
    }

    @Override
    public Unit invoke(String message) {
        ((SceneVoicePlaybackManager) this.target).onLeaseStopped(this.owner, message);
        return Unit.INSTANCE;
    }
}

package cn.com.cyvera.bot.voice;

import cn.com.cyvera.bot.ui.channel.FileSaveChannel$1;

import kotlinx.coroutines.CompletableDeferredImpl;

public final class SceneVoiceForegroundLeases$Lease {

    public final Object owner;

    public final FileSaveChannel$1 onStopped;

    public final CompletableDeferredImpl ready = new CompletableDeferredImpl();

    /**
     * Volatile, so a deactivation on one thread is seen by isReady on another.
     */
    public volatile boolean active = true;

    public SceneVoiceForegroundLeases$Lease(Object owner, FileSaveChannel$1 onStopped) {
        this.owner = owner;
        this.onStopped = onStopped;
    }

    public final boolean isReady() {
        // A cancelled or failed ready deferred counts as not ready, even while active.
        return this.active && this.ready.isCompleted() && !this.ready.isCancelled();
    }
}

/*
 * Stops a hidden exec process and sorts out which I/O errors its reader should expect when that
 * happens. terminateHiddenExecProcess closes stdin and destroys the process, force-kills it if it
 * has not exited within 500 ms, then closes stdout and stderr.
 * isExpectedHiddenExecReaderTermination walks a throwable's cause chain to tell whether a reader
 * failure came from such a shutdown.
 */
package com.ai.assistance.operit.terminal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

public abstract class TerminalManagerKt {
    public static final boolean isExpectedHiddenExecReaderTermination(Throwable throwable) {
        String lowerCase;
        // Walks the whole cause chain, so an IOException wrapped inside another exception still
        // counts.
        while (throwable != null) {
            if (throwable instanceof InterruptedIOException) {
                return true;
            }
            if (throwable instanceof IOException) {
                String message = throwable.getMessage();
                if (message == null) message = "";
                lowerCase = message.toLowerCase(Locale.ROOT);
                lowerCase.getClass();
                // The match ignores case and looks for substrings, so "Stream closed" matches; any
                // other IOException message falls through to the next cause.
                if (StringsKt.contains(lowerCase, "interrupted by close", false) || StringsKt.contains(lowerCase, "stream closed", false) || StringsKt.contains(lowerCase, "socket closed", false) || StringsKt.contains(lowerCase, "read interrupted", false)) {
                    return true;
                }
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    public static final void terminateHiddenExecProcess(Process process) {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        try {
            process.getOutputStream().close();
        } catch (Throwable e) {
        }
        try {
            process.destroy();
        } catch (Throwable e) {
        }
        boolean exited;
        try {
            // Every step swallows its own failure so the later cleanup still runs; a wait that
            // throws counts as not exited.
            exited = process.waitFor(500L, timeUnit);
        } catch (Throwable e) {
            exited = false;
        }
        if (!exited) {
            try {
                process.destroyForcibly();
            } catch (Throwable e) {
            }
            try {
                process.waitFor(500L, timeUnit);
            } catch (Throwable e) {
            }
        }
        try {
            process.getInputStream().close();
        } catch (Throwable e) {
        }
        try {
            process.getErrorStream().close();
        } catch (Throwable e) {
        }
    }
}

package com.ai.assistance.operit.terminal.provider.type;

/**
 * What a hidden command gave. ok is false when it could not run, failed while reading, or timed out (then
 * the exit code is -1); a command that ran to its end is ok whatever its exit code. rawOutputPreview is the
 * end of the output as it came, and error says why the run was not ok.
 */
public final class HiddenExecResult {
    private final boolean ok;
    private final int exitCode;
    private final String output;
    private final String rawOutputPreview;
    private final String error;
    private final boolean timedOut;

    public HiddenExecResult(boolean ok, int exitCode, String output, String rawOutputPreview, String error, boolean timedOut) {
        this.ok = ok;
        this.exitCode = exitCode;
        this.output = output;
        this.rawOutputPreview = rawOutputPreview;
        this.error = error;
        this.timedOut = timedOut;
    }

    public boolean isOk() {
        return ok;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getRawOutputPreview() {
        return rawOutputPreview;
    }

    public String getError() {
        return error;
    }

    public boolean isTimedOut() {
        return timedOut;
    }
}

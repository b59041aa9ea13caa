/*
 * Stand-in for Termux's TerminalSession (terminal-emulator library, published on JitPack only, not on Maven
 * Central), with only the members the app calls. As in Termux, the shell starts when the session is first
 * sized (updateSize). Unlike Termux it runs the shell as a real process over pipes, with no pseudo-terminal:
 * its output (stdout and stderr together) is appended to the emulator's transcript, and write() feeds its
 * standard input.
 */
package com.termux.terminal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class TerminalSession {
    public final String mHandle = UUID.randomUUID().toString();
    public String mSessionName;
    public TerminalSessionClient mClient;
    public TerminalEmulator mEmulator;

    private final String mShellPath;
    private final String mCwd;
    private final String[] mArgs;
    private final String[] mEnv;
    private final Integer mTranscriptRows;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Process mProcess;
    private Writer mInput;
    private volatile boolean mRunning;
    private volatile int mExitStatus;

    public TerminalSession(String shellPath, String cwd, String[] args, String[] env, Integer transcriptRows,
                           TerminalSessionClient client) {
        mShellPath = shellPath;
        mCwd = cwd;
        mArgs = args;
        mEnv = env;
        mTranscriptRows = transcriptRows;
        mClient = client;
    }

    /** The first call creates the emulator and starts the shell; later calls resize the emulator. */
    public void updateSize(int columns, int rows, int cellWidthPixels, int cellHeightPixels) {
        if (mEmulator == null) {
            initializeEmulator(columns, rows);
        } else {
            mEmulator.resize(columns, rows);
        }
    }

    private void initializeEmulator(int columns, int rows) {
        mEmulator = new TerminalEmulator(columns, rows, mTranscriptRows, mClient);
        List<String> command = new ArrayList<>();
        command.add(mShellPath);
        command.addAll(Arrays.asList(mArgs));
        ProcessBuilder builder = new ProcessBuilder(command).directory(new File(mCwd)).redirectErrorStream(true);
        builder.environment().clear();
        for (String variable : mEnv) {
            int split = variable.indexOf('=');
            if (split > 0) builder.environment().put(variable.substring(0, split), variable.substring(split + 1));
        }
        try {
            mProcess = builder.start();
        } catch (IOException e) {
            mEmulator.append(e.toString() + "\n");
            mExitStatus = -1;
            notifyClient(true);
            return;
        }
        mInput = new OutputStreamWriter(mProcess.getOutputStream(), StandardCharsets.UTF_8);
        mRunning = true;
        Thread reader = new Thread(this::readOutput, "TermSessionOutput[" + mHandle + "]");
        reader.setDaemon(true);
        reader.start();
    }

    private void readOutput() {
        try (Reader reader = new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                mEmulator.append(new String(buffer, 0, read));
                notifyClient(false);
            }
        } catch (IOException ignored) {
            // The stream closes when the process is destroyed.
        }
        try {
            mExitStatus = mProcess.waitFor();
        } catch (InterruptedException e) {
            mExitStatus = -1;
        }
        mRunning = false;
        notifyClient(true);
    }

    private void notifyClient(boolean finished) {
        mMainThreadHandler.post(() -> {
            TerminalSessionClient client = mClient;
            if (client == null) return;
            if (finished) client.onSessionFinished(this); else client.onTextChanged(this);
        });
    }

    /** Sends text to the shell's standard input; ignored once the shell has ended. */
    public synchronized void write(String data) {
        if (!mRunning) return;
        try {
            mInput.write(data);
            mInput.flush();
        } catch (IOException ignored) {
            // The shell ended while writing.
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public int getExitStatus() {
        return mExitStatus;
    }

    public TerminalEmulator getEmulator() {
        return mEmulator;
    }

    /** Kills the shell and what it runs, if it is still running. */
    public void finishIfRunning() {
        if (!mRunning) return;
        mProcess.descendants().forEach(ProcessHandle::destroyForcibly);
        mProcess.destroyForcibly();
    }
}

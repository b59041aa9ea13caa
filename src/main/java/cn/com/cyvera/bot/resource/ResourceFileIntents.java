/*
 * Turns a local file into a content URI served through the app's FileProvider. If the provider
 * cannot map the file's path, the file is copied into a cache subfolder, older copies there are
 * pruned, and the URI of the copy is returned instead. Any exception, including I/O failures,
 * reaches the caller unwrapped and unchecked.
 */
package cn.com.cyvera.bot.resource;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public abstract class ResourceFileIntents {
    public static Uri contentUri(Context context, File file) {
        try {
            // The same authority is used for the direct lookup and for the cached copy.
            String fileProviderAuthority = context.getPackageName() + ".fileprovider";
            try {
                Uri uriForFile = FileProvider.getUriForFile(context, fileProviderAuthority, file);
                return uriForFile;
            } catch (IllegalArgumentException unused) {
                // The file is outside the provider paths: share a copy placed in the cache instead
                File shareDir = new File(context.getCacheDir(), "shared_exports");
                if (!shareDir.exists()) {
                    shareDir.mkdirs();
                }
                File shareDirRef = shareDir;

                // Delete copies older than two days and keep at most 24 of them
                File[] existingFiles = shareDirRef.listFiles();
                // Copies are sorted newest first, so index counts how many newer copies come
                // before this one. A null result from listFiles is treated as an empty folder.
                List<File> sortedFiles = ArraysKt.sortedWith(existingFiles != null ? existingFiles : new File[0],
                        (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
                long now = System.currentTimeMillis();
                int index = 0;
                for (File existing : sortedFiles) {
                    int nextIndex = index + 1;
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    // 172800000 ms is 48 hours. A copy is deleted when it is older than that or
                    // when 24 newer copies come before it, so with 30 recent copies the six oldest
                    // are removed.
                    if (now - existing.lastModified() > 172800000L || index >= 24) {
                        try {
                            existing.delete();
                        } catch (Throwable ignored) {
                            // best effort cleanup
                        }
                    }
                    index = nextIndex;
                }
                String rawName = file.getName();
                String baseName = StringsKt.isBlank((CharSequence) rawName) ? "shared_file" : rawName;
                // The millisecond prefix keeps exports of the same name made at different times
                // apart. A blank name falls back to shared_file.
                File destination = new File(shareDirRef, System.currentTimeMillis() + "_" + baseName);
                InputStream input = new FileInputStream(file);
                try {
                    OutputStream output = new FileOutputStream(destination);
                    try {
                        // Copies in 8 KB chunks. On failure each stream is closed with the error
                        // passed along, and then the error is rethrown.
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(output, th);
                        throw th;
                    }
                    output.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(input, th);
                    throw th;
                }
                input.close();
                Uri uriForFile2 = FileProvider.getUriForFile(context, fileProviderAuthority, destination);
                return uriForFile2;
            }
        } catch (Throwable thrown) {
            // The original exception, such as a FileNotFoundException, reaches the caller
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

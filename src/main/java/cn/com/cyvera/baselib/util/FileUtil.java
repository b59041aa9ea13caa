/*
 * Creates a directory and its missing parents when it does not exist. An existing regular file at
 * that path is left alone, and a creation failure is only logged.
 */
package cn.com.cyvera.baselib.util;

import android.util.Log;

import java.io.File;

public abstract class FileUtil {
    public static void ensureDir(File dir) {
        if (!dir.isFile()) {
            String absolutePath = dir.getAbsolutePath();
            File file = new File(absolutePath);
            try {
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        throw new RuntimeException("创建目录失败：" + absolutePath);
                    }
                    Log.i("FileUtil", "目录不存在，已创建：" + absolutePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("FileUtil", "处理目录失败：" + e.getMessage(), e);
            }
        }
    }
}

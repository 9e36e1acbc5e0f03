/*
 * Provides file helpers built on the app cache directory: making a uniquely named scratch
 * directory, moving a file, and deleting recursively. When the destination already exists, move
 * parks it in a scratch directory from createWorkingDirectory. It puts it back if the rename fails
 * and clears the scratch directory with delete afterwards.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class FileUtil {
    public static File createWorkingDirectory(Context context) throws IOException {
        File dir = context.getCacheDir();

        Random rand = new Random();
        // Up to 1000 random names of the form "tmp<int>" are tried. A name that already exists or
        // a failed mkdirs moves on to the next try.
        for (int i = 0; i < 1000; i++) {
            File file = new File(dir, String.format("tmp%d", rand.nextInt()));
            if (!file.exists() && file.mkdirs()) {
                return file;
            }
        }

        throw new IOException("cannot create working directory");
    }

    public static boolean move(Context context, File srcFile, File destFile) {
        if (!srcFile.exists()) {
            return false;
        }
        // With no destination in the way, a single rename is enough.
        if (!destFile.exists()) {
            return srcFile.renameTo(destFile);
        }

        try {
            // 移動先にファイルがあるのでロールバックに備えて移動を2段階行う。
            // まず、移動先ファイルを一時ディレクトリへ移動してからrenameする。

            File wsdir = createWorkingDirectory(context);
            try {
                File backupFile = new File(wsdir, destFile.getName());
                // If the existing destination cannot be moved aside, nothing has changed yet, so
                // the method just reports failure.
                if (!destFile.renameTo(backupFile)) {
                    return false;
                }

                if (srcFile.renameTo(destFile)) {
                    return true;
                }

                // 移動元ファイルを移動先ファイルに置き換えるのに失敗したので
                // 既存の移動先ファイルを元に戻す
                delete(destFile);
                backupFile.renameTo(destFile);
            } finally {
                // This runs on success too, so the replaced original destination file is deleted
                // along with the scratch directory.
                delete(wsdir);
            }
        } catch (IOException e) {
            Log.w("Mazec", "cannot move file", e);
        }
        return false;
    }

    /**
     * Returns false for a missing file. Directory contents are deleted depth first, and the first
     * failure stops the walk, leaving the remaining entries in place.
     */
    public static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (!delete(f)) {
                    return false;
                }
            }
        }
        return file.delete();
    }
}

/*
 * Extracts a ZIP archive into a fresh working directory from FileUtil and returns that directory.
 * Each entry is checked to resolve inside the directory, directory entries are created, and file
 * entries are streamed out in 4 KB blocks. Any failure deletes the whole directory and rethrows,
 * so the caller gets either a complete extraction or an exception.
 */
package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** ZIP ファイルユーティリティ */
public class ZipUtil {
  /** ZIP 解凍 
   * @return 解凍先のディレクトリ
   * */
  public static File unzip(Context context, File file) throws IOException
  {
    File dir = FileUtil.createWorkingDirectory(context);
    try {
      ZipFile zipFile = new ZipFile(file);
      try {
      
      for(final Enumeration<? extends ZipEntry> it = zipFile.entries(); it.hasMoreElements();) {
        ZipEntry entry = it.nextElement();
        // The canonical-path check that follows resolves ".." and symbolic links. An entry "../x"
        // resolves beside the directory and is rejected. An empty name resolves to the directory
        // itself, which lacks the trailing separator, so it is rejected too.
        File dest = new File(dir, entry.getName());
        // 解凍先ディレクトリの外を指すエントリは受け付けない
        if (!dest.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
          throw new IOException("Invalid zip entry: " + entry.getName());
        }
        if (entry.isDirectory()) {
          dest.mkdirs();
          continue;
        }
        
        BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
        try {
          // ディレクトリがなければ先に作成
          File parent_dir = dest.getParentFile();
          if (parent_dir.exists() == false) {
            parent_dir.mkdirs();
          }
          
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest));
          try {
            byte[] buffer = new byte[1024*4];
            while(true) {
              int len = bis.read(buffer);
              if(len < 0) { break; }
              if(0 < len) { bos.write(buffer, 0, len); }
            }
    
            // Closing here lets a flush or close error propagate, and setting bos to null keeps
            // the finally block from closing it a second time.
            bos.close();
            bos = null;
          }
          finally {
            if(null != bos) { bos.close(); }
          }
        }
        finally {
          if(null != bis) { bis.close(); }
        }
      }
      } finally {
        zipFile.close();
      }
      return dir;
    } catch (Throwable e) {
      // 解凍中のエラーなどで中途半端な状態のディレクトリが残ってしまうことを防ぐ
      FileUtil.delete(dir);
      throw e;
    }
  }
}

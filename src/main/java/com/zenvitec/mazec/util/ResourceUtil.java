/*
 * Copies bundled assets out to the file system and reads plist-style XML resources into nested
 * maps. copyAssetDirectory walks an asset tree recursively and hands each leaf to
 * copyAssestsResource, which copies one asset only when its target file is absent, so an existing
 * file is never overwritten. loadMapXML finds the first dict element of a compiled XML resource
 * and passes the parser, positioned just inside it, to loadDict. loadDict recurses into nested
 * dict elements and hands array elements to loadList. All three share the one parser cursor, and
 * each returns with the cursor on its own closing tag.
 */
package com.zenvitec.mazec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/** アプリ内リソース・アセット関連のユーティリティ */
public class ResourceUtil {
  /**
   * Copies the asset at srcPath + srcFile into dstDir under the same name; the path and name are
   * joined with no separator, so srcPath must end with one (e.g. "dic/" + "a.txt"). Returns at
   * once if the target already exists. On an IOException it deletes the partly written target and
   * only logs the error, so a caller can tell success only by checking the file.
   */
  public static void copyAssestsResource(Context contenxt, String srcPath, String srcFile , File dstDir){
	    if(!dstDir.exists()){
	      dstDir.mkdirs();
	    }
	    File dstFile = new File(dstDir,srcFile);
	    if(dstFile.exists()){
	    	return;
	    }
	    try {
	      InputStream inputStream = contenxt.getResources().getAssets().open(srcPath + srcFile );
	      BufferedInputStream bis = new BufferedInputStream(inputStream);
	      OutputStream outputStream;
	      try {
	        outputStream = new FileOutputStream(dstFile);
	      } catch (IOException e) {
	        // The finally block below is not yet in force here, so the input stream is closed by
	        // hand before the exception goes on to the outer catch.
	        bis.close();
	        throw e;
	      }
	      BufferedOutputStream bos = new BufferedOutputStream(outputStream);
	      try{
	        byte[] buffer = new byte[1024];
	        int readCount = 0;
	        while ((readCount = bis.read(buffer)) != -1){
	          bos.write(buffer,0,readCount);
	        }
	      }finally{
	        bis.close();
	        // Closing bos flushes the last partly filled buffer; without it the tail of the file
	        // would be lost.
	        bos.close();     
	      }}catch (IOException e){
	        // Removes a truncated copy, so the existence check above does not take it as complete
	        // on the next call.
	        dstFile.delete();
	        e.printStackTrace();
	      }
	  }
  
  /**
   * Mirrors the asset directory srcPath into dstPath recursively. An asset whose own listing is
   * empty is taken as a file, and anything else as a subdirectory. For example, srcPath "dic" with
   * entry "a.txt" copies asset "dic/a.txt" to dstPath/a.txt, while entry "sub" recurses with
   * "dic/sub" and dstPath/sub. Copy failures for single files are swallowed by
   * copyAssestsResource; only listing errors propagate as IOException.
   */
  public static void copyAssetDirectory(Context contenxt, String srcPath, String dstPath) throws IOException{
    AssetManager aManager = contenxt.getResources().getAssets();
    String[] list = aManager.list(srcPath);
    for ( String fileName : list) {
      String sPath = srcPath + File.separator + fileName;
      if (aManager.list(sPath).length == 0) {
        // The trailing separator is needed because copyAssestsResource joins path and name without
        // one.
        String sPath2 = srcPath + File.separator;
        File compFile = new File(dstPath + File.separator + fileName);
        if (!compFile.exists()) {
          copyAssestsResource(contenxt,sPath2, fileName , new File(dstPath));
        }
      } else {
        String dPath = dstPath + File.separator + fileName;
        copyAssetDirectory(contenxt,sPath, dPath);
      }
    }
  }
  
  private static final String TAG_DICT    = "dict";
  private static final String TAG_KEY     = "key";
  private static final String TAG_STRING  = "string";
  private static final String TAG_REAL    = "real";
  private static final String TAG_ARRAY   = "array";
  
  /**
   * Resolves the resource id by name through RHelper and returns the contents of the first dict
   * element. Parse and I/O errors in this loop are swallowed and give an empty map, as does a
   * document with no dict element.
   */
  public static HashMap<String, ?> loadMapXML(String xmlName) {
    Context context = MazecIms.getInstance();
    
    int xmlId = RHelper.getResource("xml." + xmlName);
    XmlResourceParser parser =
        context.getResources().getXml(xmlId);

    try {
        for (int event = parser.getEventType();
             event != XmlResourceParser.END_DOCUMENT;
             event = parser.next()) {
          if (event == XmlResourceParser.START_TAG) {
            if (TAG_DICT.equals(parser.getName())) {
              // Steps past the dict start tag; loadDict reads its first event from the current
              // position, and if left on this tag it would treat the outer dict as a nested one.
              parser.next();
              return loadDict(parser);
            }
          }
        }
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    }
    finally{
      // Runs on the return from inside the loop as well, so the parser is closed on every path.
      parser.close();
    }

    return new HashMap<String, Object>();
  }

  /**
   * Reads key/value pairs until the matching end dict tag. A key element sets the pending key, and
   * the next recognised value element uses it up: string stays text, real becomes a Float, array a
   * list and dict a nested map. For example,
   * <key>a</key><string></string><key>b</key><real>1.5</real> gives {a=" ", b=1.5}. A value with
   * no pending key is dropped. A malformed real throws NumberFormatException, which is not among
   * the caught exceptions.
   */
  private static HashMap<String, ?> loadDict(XmlResourceParser parser) {
    HashMap<String, Object> HashMap =
        new HashMap<String, Object>();
    String key = null;
    
    try {
        for (int event = parser.getEventType();
             event != XmlResourceParser.END_DOCUMENT;
             event = parser.next()) {
          if (event == XmlResourceParser.START_TAG) {
            String name = parser.getName();
            if (TAG_KEY.equals(name)) {
              key = parser.nextText();
            } else {
              if (TAG_STRING.equals(name)) {
                String value = parser.nextText();
                if (key != null && value != null) {
                  // Empty keys and empty string values are both stored as a single space.
                  HashMap.put((key.length() == 0) ? " " : key, (value.length() == 0) ? " " : value);
                }
              } else if (TAG_REAL.equals(name)) {
                String value = parser.nextText();
                if (key != null && value != null) {
                  HashMap.put(key, Float.parseFloat(value));
                }
              } else if (TAG_ARRAY.equals(name)) {
                parser.next();
                ArrayList<String> list = loadList(parser);
                if (key != null && list != null) {
                  HashMap.put(key, list);
                }
              } else if (TAG_DICT.equals(name)) {
                parser.next();
                HashMap<String, ?> dict = loadDict(parser);
                if (key != null && dict != null) {
                  HashMap.put(key, dict);
                }
              } else {
                // 未知のタグではキーを保持したまま次へ
                continue;
              }
              // Clears the key after any recognised value, so one key never names two values.
              key = null;
            }
          } else if (event == XmlResourceParser.END_TAG) {
            // Nested dict calls consume their own end tags, so the first end dict seen here
            // belongs to this dict.
            if (TAG_DICT.equals(parser.getName())) {
              break;
            }
          }
        }
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    }
    return HashMap;
  }

  /**
   * Collects the text of each string element up to the closing array tag; other elements are
   * ignored, and on a parse error the items read so far are returned.
   */
  private static ArrayList<String> loadList(XmlResourceParser parser) {
    ArrayList<String> list = new ArrayList<String>();

    try {
        for (int event = parser.getEventType();
             event != XmlResourceParser.END_DOCUMENT;
             event = parser.next()) {
          if (event == XmlResourceParser.START_TAG) {
            if (TAG_STRING.equals(parser.getName())) {
              String value = parser.nextText();
              if (value != null) {
                list.add(value);
              }
            }
          } else if (event == XmlResourceParser.END_TAG) {
            if (TAG_ARRAY.equals(parser.getName())) {
              break;
            }
          }
        }
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    }

    return list;
  }

}

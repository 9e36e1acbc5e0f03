/*
 * Hashes a string's bytes in the default charset with MD5 and returns the 32-digit lowercase hex
 * form, or an empty string when MD5 is unavailable.
 */
package com.zenvitec.mazec.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
  public static String md5(String src) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(src.getBytes());
      byte[] digest = md5.digest();

      StringBuilder sb = new StringBuilder();
      for (byte d : digest) {
        String s;
        int i;

        // Masking makes the byte unsigned: byte -6 becomes 250, written "fa", and byte 10 becomes
        // "a", padded below to "0a" so that every byte gives two digits.
        i = d & 0xff;
        s = Integer.toHexString(i);
        int len = s.length();
        if(len==1){
          s = "0" + s;
        }
        else if(len==0){
          s = "00";
        }
        sb.append(s);
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e) {
      return "";
    }
  }
}

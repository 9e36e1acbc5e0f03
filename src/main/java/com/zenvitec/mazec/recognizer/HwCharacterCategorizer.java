/*
 * Asks the native library for the numeric categories of a text and returns a one-element array
 * holding 0 when it gets null.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;

public class HwCharacterCategorizer {
  
  /**
   * テキストに対するカテゴリを返します。
   * 
   * @return 与えられたテキストのカテゴリの数値の配列。取得できなかった場合は {0}
  */
  public static int[] categoryForText(String language,String texts, int bufferLen){
  	int[] category = MazecRACLibJNI.categoryForText(language,texts,bufferLen);
  	if(category == null){
  		return new int[]{0};
  	}
  	return category;
  }
  
}

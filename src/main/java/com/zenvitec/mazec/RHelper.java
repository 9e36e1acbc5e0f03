/*
 * Builds two static lookup tables once, when the class initializes, by walking the nested classes
 * of the generated R class. int fields go into one map and int[] fields into the other, both keyed
 * by type prefix plus field name. Lookups afterwards are plain map reads.
 */
package com.zenvitec.mazec;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Maps keys of the form "<type>.<field name>" to resource ids, which are read by reflection from
 * com.zenvitec.mazec.R.
 */
public class RHelper {
	private static HashMap<String, Integer>	mResIdMap = new HashMap<String, Integer>();
	private static HashMap<String, int[]>	mResIdsMap = new HashMap<String, int[]>();

	static {
		try {
			Class<?> rClassName = Class.forName("com.zenvitec.mazec.R");
			for (Class<?> subClassName: rClassName.getClasses()) {
				// Only these nine nested class names are mapped; any other resource type in R is
				// ignored.
				if (subClassName.getSimpleName().equals("color")) {
					getMap("color.", subClassName);
				} else if (subClassName.getSimpleName().equals("drawable")) {
					getMap("drawable.", subClassName);
				} else if (subClassName.getSimpleName().equals("dimen")) {
					getMap("dimen.", subClassName);
				} else if (subClassName.getSimpleName().equals("id")) {
					getMap("id.", subClassName);
				} else if (subClassName.getSimpleName().equals("integer")) {
					getMap("integer.", subClassName);
				} else if (subClassName.getSimpleName().equals("layout")) {
					getMap("layout.", subClassName);
				} else if (subClassName.getSimpleName().equals("string")) {
					getMap("string.", subClassName);
				} else if (subClassName.getSimpleName().equals("styleable")) {
					getMap("styleable.", subClassName);
				} else if (subClassName.getSimpleName().equals("xml")) {
					getMap("xml.", subClassName);
				}
			}
		} catch (ClassNotFoundException e) {
			// If R can't be found both maps stay empty, so getResource returns 0 for every key.
			e.printStackTrace();
		}
	}

	private static void getMap(String type, Class<?> subClassName) {
		Field[] fieldList = subClassName.getFields();
		for(Field field: fieldList){
		    try {
				String name = field.getName();
				// Field.get ignores its argument for static fields such as R's; any reflection
				// failure skips just that field.
				Object object = field.get(name);
				if (object instanceof Integer) {
					// For example a field foo in R.layout is stored under "layout.foo".
					mResIdMap.put(type + name, (Integer) object);
				} else if (object instanceof int[]) {
					mResIdsMap.put(type + name, (int[]) object);
				}
		    } catch (Exception e) {
		    }
		}
	}

	public static int getResource(String type) {
		// Returns 0 for an unknown key instead of throwing; getResourceIds returns null in that
		// case.
		int resId = 0;
		Integer id = mResIdMap.get(type);
		if (id != null) {
			resId = id.intValue();
		}
		return resId;
	}

	public static int[] getResourceIds(String type) {
		return mResIdsMap.get(type);
	}
}

/*
 * Reads UTF-8 JSON text into a JSONObject and turns it into plain Java collections.
 * createMapFromJson and jsonValueToObject call each other, so nested objects become HashMaps and
 * arrays become ArrayLists. Other values pass through as org.json returns them.
 */
package com.zenvitec.mazec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static JSONObject load(File lastmodFile) throws IOException, JSONException {
            InputStream is = new FileInputStream(lastmodFile);
            // The stream is closed even when reading or parsing throws.
            try {
                return load(is);
            } finally {
                is.close();
            }
    }
    public static JSONObject load(InputStream is) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String str;
        StringBuilder json = new StringBuilder();

        // readLine drops the line breaks, so the lines are joined with nothing between them before
        // the whole text is parsed as one object.
        while ((str=br.readLine()) != null) {
            json.append(str);
        }
        return new JSONObject(json.toString());
    }
    /**
     * JSONObject から Map への変換。
     * <code>Map<String, Object></code>でJSONObjectを表現する。
     * ネストしたJSONObjectはMapに、JSONArrayはListに変換する。
     */
    public static Map<String,Object> createMapFromJson(JSONObject json) throws JSONException
    {
        final HashMap<String,Object> map = new HashMap<String,Object>();
        JSONUtil.createMapFromJson(json, map);
        return map;
    }

    /**
     * Fills the map the caller passes in. Keys already present are overwritten, and keys absent
     * from the JSON are left as they are.
     */
    public static void createMapFromJson(JSONObject json, Map<String, Object> map) throws JSONException
    {
        String               keyIterator;
        Object               obj;

        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            keyIterator = iter.next();
            obj         = null;
            // isNull is true for JSONObject.NULL, so an object member holding JSON null is stored
            // as Java null instead of that marker.
            if (! json.isNull(keyIterator)) obj = json.opt(keyIterator);
            map.put(keyIterator, JSONUtil.jsonValueToObject(obj));
        }
    }

    /**
     * Recursion goes as deep as the JSON nesting.
     */
    static Object jsonValueToObject(Object obj) throws JSONException
    {
        if (obj == null) return null;
        if (obj instanceof JSONObject) return JSONUtil.createMapFromJson((JSONObject)obj);
        if (obj instanceof JSONArray) {
            final JSONArray  jsonArray = (JSONArray)obj;
            final List<Object> objArray = new ArrayList<Object>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                // Unlike object members, null array elements arrive here as JSONObject.NULL. That
                // is neither null nor a JSONObject, so the marker itself is kept in the list.
                objArray.add(JSONUtil.jsonValueToObject(jsonArray.get(i)));
            }
            return objArray;
        }
        return obj;
    }



}

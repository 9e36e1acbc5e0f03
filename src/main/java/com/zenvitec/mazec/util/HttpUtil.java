/*
 * Wraps OkHttp for blocking GET and JSON POST requests that return the response body as a string,
 * and reads a value from "key=value" lines. Each call builds its own client with the given
 * timeouts and waits on the caller's thread for the result. A status other than 200 or an
 * IOException gives null rather than an exception.
 */
package com.zenvitec.mazec.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    /**
     * GETでHTTP通信を行うメソッド
     * @param resource_url 　リクエスト先URL
     * @param connectTimeoutMillis 接続タイムアウト値(ミリ秒)
     * @param readTimeoutMillis 　読み取りタイムアウト値(ミリ秒)
     * @param bodyEncoding レスポンスボディの文字エンコーディング
     * @return HTTPレスポンスボディ。ステータスが200以外または失敗時はnull
     */
    static public String get(final String resource_url, int connectTimeoutMillis, int readTimeoutMillis, String bodyEncoding) {
        // A fresh client is built per call, so these timeouts apply only to this request.
        final OkHttpClient okHttp = new OkHttpClient.Builder().connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS).readTimeout(
                readTimeoutMillis, TimeUnit.MILLISECONDS).build();

        Request request = new Request.Builder().url(resource_url).get().build();
        // try-with-resources closes the response and releases the connection, including on the
        // early return for a non-200 status.
        try (Response response = okHttp.newCall(request).execute()) {
            if (response.code() != 200) {
                return null;
            }
            // An unknown encoding name raises UnsupportedEncodingException. That is an
            // IOException, so it is caught below and the method returns null.
            return new String(response.body().bytes(), bodyEncoding);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * application/json形式のポストリクエストを投げ、そのレスポンスボディを返す
     * @param resource_url 　リクエスト先URL
     * @param post JSON形式のリクエストボディ
     * @param connectTimeoutMillis 接続タイムアウト値(ミリ秒)
     * @param readTimeoutMillis 　読み取り・書き込みタイムアウト値(ミリ秒)
     * @return HTTPレスポンスボディ。ステータスが200以外または失敗時はnull
     */
    static public String postJson(String resource_url, String post, int connectTimeoutMillis, int readTimeoutMillis) {
        final OkHttpClient okHttp =
                new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), post);
        Request request = new Request.Builder().url(resource_url).post(body).build();
        try (Response response = okHttp.newCall(request).execute()) {
            if (response.code() != 200) {
                return null;
            }
            // string() decodes using the charset given by the response, and OkHttp falls back to
            // UTF-8 when none is given.
            String res = response.body().string();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 改行区切りの "キー名=値" の並びから、指定されたキー名の値を取得する。
     *
     * @param key キー名
     * @param value　"キー名=値" の行を含む文字列
     * @return キーに対応する値。見つからない場合はnull
     */
    public static String getListValue(String key, String value) {
        String key_with_symbol = key + "=";
        // Runs of CR and LF are treated as one separator, so CRLF endings and blank lines do not
        // matter. The first matching line wins: for key "id" and text "id=7\r\nid=8", the result
        // is "7". Because "=" is appended to the key, key "a" does not match the line "ab=1".
        for (String str : value.split("[\\r\\n]+", -1)) {
            if (str.startsWith(key_with_symbol)) {
                return str.substring(key_with_symbol.length());
            }
        }
        return null;
    }
}

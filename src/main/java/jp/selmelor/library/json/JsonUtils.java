/*
 * Converts between JSON text and objects with a Jackson ObjectMapper, and dumps a
 * SharedPreferences file as one JSON object.
 */
package jp.selmelor.library.json;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONユーティリティ
 */
public final class JsonUtils {
	/**
	 * JSON文字列をオブジェクトに変換
	 * 
	 * @param param JSON文字列
	 * @param cls 変換先のクラス型
	 * @return 変換後のオブジェクト
	 */
	public static <T> T fromJson(String param, Class<T> cls) {
		T dataObj = null;
		// Null or empty input skips parsing and returns null.
		if ((param != null) && !param.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// Any parse, mapping or I/O error is caught, so the method returns null instead of
				// throwing.
				dataObj = mapper.readValue(param, cls);
			} catch (JsonParseException e) {
				e.toString();
			} catch (JsonMappingException e) {
				e.toString();
			} catch (IOException e) {
				e.toString();
			}
		}
		return dataObj;
	}

	/**
	 * SharedPreferenceをJSONデータで出力
	 * 
	 * @param context コンテキスト
	 * @param name 設定名
	 * 
	 * @return JSON
	 */
	@SuppressLint("InlinedApi")
	public static String getPreferencesJson(Context context, String name) {
		// MODE_MULTI_PROCESS makes the preferences be reread so values written by other processes
		// are included.
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);

		JSONObject object = new JSONObject();

		Map<String, ?> map = prefs.getAll();

		// A JSONException ends the loop, so the output holds only the entries put before the
		// failing one.
		try {
			for (Map.Entry<String, ?> en : map.entrySet()) {
				String key = en.getKey();
				Object val = en.getValue();

				object.put(key, val);
			}
		} catch (JSONException e) {
			e.toString();
		}

		// With no stored preferences this is an empty JSON object.
		return object.toString();
	}

	/**
	 * オブジェクトをJSON文字列に変換
	 * 
	 * @param obj 対象のオブジェクト
	 * @return JSON文字列
	 */
	public static String toJson(Object obj) {
		String dataJson = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Returns null if serialization throws any of the caught exceptions.
			dataJson = mapper.writeValueAsString(obj);
		} catch (JsonParseException e) {
			e.toString();
		} catch (JsonMappingException e) {
			e.toString();
		} catch (IOException e) {
			e.toString();
		}
		return dataJson;
	}
}

/*
 * Static helpers for logging, for reading and writing single settings with a fallback default, for
 * parsing integers, for packing four bytes into an int, and for fetching a web page as text. Each
 * settings method fetches the preferences object on every call; with a null context, the writers
 * do nothing and the readers return their default, or "" for the two-argument GetValue.
 */
package com.qualarix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds shared static state and helpers. All settings live in the "QualaRix" preferences file.
 */
public class Glob {
	public static final String PREFS_NAME = "QualaRix";

	// 设置是否重新启动
	public static boolean isRestart = false;

	// 登录窗口的上下文
	public static Context __longincontext = null;

	// 显示购买提示消息
	public static boolean __showbuymsg = true;

	/**********************************************************************************
	 * 写程序运行记录
	 **********************************************************************************/
	public static void WriteLog(String tag, String msg) {
		// Every message is logged at info level under the given tag.
		android.util.Log.i(tag, msg);
	}

	/**********************************************************************************
	 * #写配置信息
	 **********************************************************************************/
	public static void WriteValue(Context context, String key, String value) {
		if (context != null)
		{
			// commit writes synchronously and blocks the caller until the write is done.
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putString(key, value);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Same as the string overload but stores a boolean; a null context writes nothing.
	 */
	public static void WriteValue(Context context, String key, boolean value) {
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean(key, value);
					editor.commit();
				}
			}
		}
	}

	/**********************************************************************************
	 * #读配置信息
	 **********************************************************************************/
	public static String GetValue(Context context, String key) {
		// Returns "" for a null context or a missing key.
		String value = "";
		if (context == null)
		{
		} else {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings == null) {
			} else {
				value = settings.getString(key, "");
			}
		}
		return value;
	}

	/**
	 * defval comes back unchanged when the context is null or the key is absent.
	 */
	public static String GetValue(Context context, String key, String defval) {
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				defval = settings.getString(key, defval);
			}
		}
		return defval;
	}

	public static boolean GetValueAsBoolean(Context context, String key,
			boolean defval) {
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				defval = settings.getBoolean(key, defval);
			}
		}
		return defval;
	}

	public static int GetValueAsInteger(Context context, String key, int defval) {
		if (context != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			if (settings != null) {
				defval = settings.getInt(key, defval);
			}
		}
		return defval;
	}

	/**********************************************************************************
	 * #字符串转为整数
	 **********************************************************************************/
	public static int ConvStrToInt(String value) {
		return ConvStrToInt(value, 0);
	}

	/**********************************************************************************
	 * #字符串转为整数
	 **********************************************************************************/
	public static int ConvStrToInt(String value, int defval) {
		int ret = defval;
		// Null, empty or non-numeric input such as "12a" yields defval, and so does " 12" because
		// parseInt does not trim.
		if (value != null && value.length() != 0) {
			try {
				ret = Integer.parseInt(value);
			} catch (Exception ex) {
				ret = defval;
			}
		}
		return ret;
	}

	/**
	 * Little-endian: b[0] is the lowest byte, so {0x01,0x02,0x00,0x00} gives 513, and a set high
	 * bit in b[3] gives a negative result. A null array or one shorter than four bytes returns 0,
	 * and any bytes beyond four are ignored.
	 */
	public static int ByteToInt(byte[] b) {
		int ret = 0;
		if (b != null && b.length >= 4) {
			int b0 = b[0] & 0xFF;
			int b1 = b[1] & 0xFF;
			int b2 = b[2] & 0xFF;
			int b3 = b[3] & 0xFF;
			b1 = b1 << 8;
			b2 = b2 << 16;
			b3 = b3 << 24;
			ret = b0 | b1 | b2 | b3;
		}
		return ret;
	}

	/**********************************************************************************
	 * 访问网页,并按gb2312编码返回网页的文本内容
	 **********************************************************************************/
	public static String DownToText(String pageurl)
			throws ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(pageurl);
		// The response body is read whatever the status code.
		HttpResponse response = httpclient.execute(httpget);

		HttpEntity entity = response.getEntity();
		InputStream instream = entity.getContent();

		// Decodes as gb2312 regardless of any charset the server declares, and appends "\n" to
		// each line, so a non-empty result ends with a newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				instream, "gb2312"));
		String xmlString = "";
		try {
			String line = reader.readLine();
			while (line != null) {
				xmlString += line + "\n";
				line = reader.readLine();
			}
		} finally {
			// Runs even if reading throws, closing the reader and shutting down the client's
			// connection manager.
			reader.close();
			httpclient.getConnectionManager().shutdown();
		}
		return xmlString;
	}
}

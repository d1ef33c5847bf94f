/*
 * Lists the files a meeting host offers over HTTP on port 7090 and downloads the one the user
 * taps. onCreate wires the back, refresh and row taps, then calls fillData, which fetches the list
 * text on a worker thread and hands it back to the UI thread, where showFiles builds the rows.
 * Each row's icon comes from GetIcon, and its downloaded mark depends on whether a file of that
 * name already exists under /sdcard/PCmoblieDown.
 */
package com.qualarix.meeting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.qualarix.Glob;
import com.qualarix.R;
import com.qualarix.UpdateManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会议主机共享的文件列表: 点击一个文件即下载到 /sdcard/PCmoblieDown
 */
public class filelist extends Activity {
	/** 当前打开的列表, 下载结束后由 UpdateManager 刷新 */
	public static filelist Refreshview = null;
	ListView __listview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newfilelist);
		Refreshview = this;
		__listview = (ListView) findViewById(R.id.ListViewfile);
		findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.refreshbtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fillData();
			}
		});
		__listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				String name = ((HashMap<String, Object>) __listview.getItemAtPosition(position)).get("name").toString();
				UpdateManager update = new UpdateManager();
				UpdateManager.mContext = filelist.this;
				// The download URL is the downfile action with the file name URL-encoded as the
				// file parameter; for example, a b.txt becomes ...&file=a+b.txt.
				update.DownloadFile(String.format("%s&file=%s", hosturl("downfile"), URLEncoder.encode(name)), name);
			}
		});
		fillData();
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only while it still points at this instance, so a list opened later
		// keeps its reference.
		if (Refreshview == this)
			Refreshview = null;
		super.onDestroy();
	}

	String hosturl(String action) {
		return String.format("http://%s:7090/action=%s&password=%s", Glob.GetValue(this, "ipini"), action,
				URLEncoder.encode(Glob.GetValue(this, "pwdini")));
	}

	/**
	 * 从会议主机读取文件列表(每行一个文件名)
	 */
	public void fillData() {
		final String url = hosturl("filelist");
		new Thread(new Runnable() {
			public void run() {
				String text = null;
				try {
					text = Glob.DownToText(url);
				} catch (Exception e) {
					Glob.WriteLog("filelist", e.toString());
				}
				final String names = text;
				// showFiles sets the ListView's adapter, so it must run on the UI thread rather
				// than on this worker.
				runOnUiThread(new Runnable() {
					public void run() {
						if (names == null)
							Toast.makeText(filelist.this, "读取文件列表失败!", Toast.LENGTH_LONG).show();
						else
							showFiles(names.split("\n"));
					}
				});
			}
		}).start();
	}

	void showFiles(String[] names) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (String name : names) {
			// Blank or whitespace-only lines, such as one between two newlines, get no row.
			if (name.trim().length() == 0)
				continue;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", GetIcon(name));
			map.put("name", name);
			// 0 leaves the mark empty. The check is by name only, so any existing file with that
			// name counts as downloaded.
			map.put("isdown", new File("/sdcard/PCmoblieDown/" + name).exists() ? R.drawable.downsuccess : 0);
			data.add(map);
		}
		// The three keys map in order onto each row's icon view, name text and downloaded-mark
		// view.
		__listview.setAdapter(new SimpleAdapter(this, data, R.layout.newfilelistitem,
				new String[] { "icon", "name", "isdown" },
				new int[] { R.id.ImageView01item, R.id.TextView01item, R.id.Imageisdown }));
	}

	/**
	 * 按扩展名取文件类型图标
	 */
	static int GetIcon(String name) {
		// Takes the text after the last dot, lower-cased, so Report.DOCX gives docx. With no dot,
		// lastIndexOf returns -1 and the whole name is tested, so README falls through to the
		// generic file icon.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.matches("doc|docx|wps"))
			return R.drawable.doc;
		if (ext.matches("xls|xlsx"))
			return R.drawable.excel;
		if (ext.matches("ppt|pptx"))
			return R.drawable.ppt;
		if (ext.equals("txt"))
			return R.drawable.txt;
		if (ext.matches("rar|zip|7z"))
			return R.drawable.rar;
		if (ext.matches("jpg|jpeg|png|gif|bmp"))
			return R.drawable.image;
		if (ext.matches("mp3|wav|wma|mid"))
			return R.drawable.music;
		if (ext.matches("mp4|avi|rmvb|3gp|wmv|flv"))
			return R.drawable.vedio;
		if (ext.equals("apk"))
			return R.drawable.apk;
		return R.drawable.file;
	}
}

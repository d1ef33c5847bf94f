/*
 * Opens the filelist activity, which lists the files the meeting host shares and downloads them.
 */
package com.qualarix;

import android.content.Context;
import android.content.Intent;

import com.qualarix.meeting.filelist;

public class FileHelper {
	/**
	 * 打开会议主机共享的文件列表
	 */
	public static void showFileList(Context context) {
		Intent iner = new Intent();
		iner.setClass(context, filelist.class);
		context.startActivity(iner);
	}
}

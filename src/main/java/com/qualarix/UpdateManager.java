/*
 * Checks a server for a newer build of the app and downloads either that build or a named file to
 * external storage, showing a progress dialog. checkUpdateInfo runs backUpdate off the UI thread.
 * That task reads a name=value text, stores any netip value and flags an update when androidver
 * differs from the local version, and back on the UI thread it offers a download dialog. Both that
 * path and DownloadFile start a thread on mdownApkRunnable, which streams apkUrl into savePath and
 * reports progress, completion or failure to mHandler through sendMsg. The handler updates pBar,
 * calls installApk and clears the keep-screen-on flag. The static mContext must hold an Activity
 * before any dialog or SetActRest call.
 */
package com.qualarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.qualarix.meeting.filelist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One instance holds the state of a check-and-download cycle, so its dialogs, download thread and
 * handler all share savePath, apkUrl, pBar, count and the cancel flag through instance fields.
 */
public class UpdateManager {
	/* 下载中 */
    private static final int DOWN_UPDATE = 1;
    
    /* 下载结束 */
    private static final int DOWN_OVER = 2;
    
    /* 下载失败 */
    private static final int DOWN_FAIL = 3;
    
	/**
	 * Used for every dialog, toast and intent, and cast to Activity in SetActRest, so callers must
	 * assign an Activity before use.
	 */
	public static Context mContext = null;
	/**
	 * Replaced in the constructor from resources when a context is reachable; getServerVerCode
	 * compares it to the server's androidver by plain string inequality.
	 */
	public static String version = "201210121650";
	
	/**
	 * Overwritten by the constructor and again by downfile, and mdownApkRunnable and getlength
	 * read whatever value it holds when they run.
	 */
	private String apkUrl = "http://update.example/m.apk";
	private String verTxt = "http://update.example/QualaRix.php";
	
    /* 下载保存路径 */
    private String savePath = "/sdcard/update/QualaRix.apk";
    /* 记录进度条数量 */
    private int progress;
    
    private String updateMsg = "发现新版本，更新吗？";

    
    /**
     * A fresh thread is created for each download; the field only keeps the latest reference.
     */
    private Thread downLoadThread;
    
    /**
     * count is the running total of bytes written by the download loop, and maxSize is set by
     * getlength from Content-Length; both are read by the handler to draw progress.
     */
    public int count = 0;
    public int maxSize = 0;
    
    /* 是否取消更新 */
    private boolean interceptFlag = false;
    
    /**
     * Created anew by showDownloadDialog or downfile before each download; the handler and
     * installApk dereference it, so messages must only arrive after one of those ran.
     */
    public ProgressDialog pBar = null;
    private Activity LoginAct = null;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the instance must
     * be built on the UI thread for these dialog calls to be legal.
     */
    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                /* 正在下载 */
                case DOWN_UPDATE: 	
                		// Example: with maxSize 500000 and count 125000 the bar shows a quarter
                		// done.
                		pBar.setMax(maxSize);
                		pBar.setProgress(count);
                break;
                /* 下载结束 */
                case DOWN_OVER:
                	// installApk cancels pBar before verifying or opening the file, then
                	// SetActRest(true) clears the keep-screen-on flag set when the download began.
                	installApk();
                	SetActRest(true);
                	// Calls fillData on filelist.Refreshview only when that static reference is
                	// set.
                	if(filelist.Refreshview != null)
                		filelist.Refreshview.fillData();
                break;
                case DOWN_FAIL:
                	// On failure the progress dialog stays open with an error message, so the user
                	// closes it with its cancel button.
                	pBar.setMessage("网络连接失败!请稍后重试");
                	SetActRest(true);
                break;
                default:
                break;
            }
        };
    };
    
    /**
     * Resource lookup prefers the context of QualarixView.__view1 and falls back to
     * Glob.__longincontext; with neither, the field defaults stay.
     */
    public UpdateManager(){
        if (QualarixView.__view1 != null){
            version = QualarixView.__view1.getContext().getString(R.string.app_ver);
            apkUrl = QualarixView.__view1.getContext().getString(R.string.update_url);
            verTxt = QualarixView.__view1.getContext().getString(R.string.update_php);
        }else if(Glob.__longincontext!=null){
            version = Glob.__longincontext.getString(R.string.app_ver);
            apkUrl = Glob.__longincontext.getString(R.string.update_url);
            verTxt = Glob.__longincontext.getString(R.string.update_php);
        }
    }
    
    /**
     * 检测软件更新
     */
    boolean isUpdate = false;
    boolean __ischecked = false;
    private String DownFielPath = null;
    /**
     * ischecked true means the user asked, so a no-update result shows a notice; false keeps the
     * check silent. savePath is reset because DownloadFile may have pointed it elsewhere.
     */
    public void checkUpdateInfo(boolean ischecked) {
    	__ischecked = ischecked;
    	savePath = "/sdcard/update/QualaRix.apk";
    	
        // Without a local version there is nothing to compare, so no request is made.
        if(version == null || version.length() == 0)
        	return;
        
        // AsyncTask.execute must be called from the main thread, and onPostExecute then runs there
        // too.
        new backUpdate().execute();
    }
	
    /**
     * readLine drops line terminators and a "\n" is appended after each line, so "a=1\r\nb=2"
     * becomes "a=1\nb=2\n"; any exception is printed and the text gathered so far, possibly empty,
     * is returned.
     */
    private static String getContent(String url) {
        StringBuilder sb = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader;
                reader = new BufferedReader(new InputStreamReader(entity
                        .getContent(), "UTF-8"), 8 * 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
            }
        } catch (Exception e) {
            System.out.print(e);
        }
        return sb.toString();
    }
	
	/**
	 * Runs on the background thread; any exception makes the result false, so a network failure
	 * reads as "no update".
	 */
	private boolean getServerVerCode() {
    	boolean isupdate = false;
    	try {
    		String content=getContent(verTxt);

    		Hashtable<String,String> values = UdpHelper.GetNameValueCollection(content, "\n", "=");
    		
			// Hashtable.get returns null for a missing key, which both checks below treat as
			// absent.
			String ver = values.get("androidver");
			String netip = values.get("netip");

			// A non-empty netip is stored under the key "netip" via Glob.WriteValue, using the
			// same context preference as the constructor.
			if(netip != null && netip.length() > 0){
				if (QualarixView.__view1 != null){
					Glob.WriteValue(QualarixView.__view1.getContext(), "netip", netip);
				}else if(Glob.__longincontext != null){
					Glob.WriteValue(Glob.__longincontext, "netip", netip);
				}
			}
			// Example: local "201210121650" against server "201210121650" gives false, while any
			// differing non-empty value gives true.
			if (ver != null && ver.length() != 0 && !version.equals(ver))
				isupdate = true;

    	} catch (Exception e) {
    	} 
    	return isupdate;
    }
	
    /**
     * false sets FLAG_KEEP_SCREEN_ON while a download runs and true clears it; the cast requires
     * mContext to be an Activity.
     */
    public void SetActRest(boolean bo){
    	LoginAct=(Activity)mContext;
    	if(!bo){
    		LoginAct.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
    		LoginAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       }
    }
    
    /**
     * 显示更新程序对话框，供主程序调用
     */
    private AlertDialog noticeDialog;
    /**
     * Shown only once backUpdate has set isUpdate; choosing download opens the progress dialog,
     * starts the thread and keeps the screen on.
     */
    private void showNoticeDialog(){
    	if(mContext != null && isUpdate){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("更新版本");
            builder.setMessage(updateMsg);
            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showDownloadDialog();
                    SetActRest(false);
                }
            });
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            noticeDialog = builder.create();
            if(noticeDialog!=null)
            	noticeDialog.show();
    	}
    }
    
    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog(){
    	// The cancel button sets interceptFlag, which the download loop checks after each chunk,
    	// and deletes whatever file savePath names.
    	if(mContext != null && isUpdate){
	        pBar = new ProgressDialog(mContext);
	        pBar.setTitle("软件即将更新，文件下载中");
	        pBar.setMessage("请稍候...");
	        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pBar.setButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					interceptFlag = true;
					DeleteFile();
				}
			});
	        pBar.show();
	        downloadApk();
    	}
    }
    
    /**
     * Acts on the current savePath, so it removes either the update package or the user's file
     * depending on which path set it.
     */
    private void DeleteFile(){
    	File apkfile = new File(savePath);
        if (apkfile.exists()) {
        	apkfile.delete();
        }
    }
    
    /**
     * 下载apk文件
     */
    private void downloadApk(){
        // The runnable reads apkUrl when it runs, which here is still the update URL from
        // resources.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }
    
    /**
     * 检查完成
     */
    class backUpdate extends AsyncTask<Void, Void, Void>{
		/**
		 * isUpdate is only ever set to true here; a false result leaves any earlier value in
		 * place.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (getServerVerCode()) {
				isUpdate = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isUpdate)
				showNoticeDialog();
			else if(__ischecked){
				// Reached only for a user-initiated check with no update found.
				AlertDialog.Builder build = new AlertDialog.Builder(mContext);
				build.setTitle("更新提示!");
				build.setMessage("当前已经是最新版本,不需要更新!");
				build.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				build.create().show();
			}
			super.onPostExecute(result);
		}
    }
    
    /**
     * Stores params[0] into progress on a worker thread, then applies it to pBar in onPostExecute
     * on the UI thread.
     */
    class progressTask extends AsyncTask<Integer, Integer, Void>
    {
		@Override
		protected Void doInBackground(Integer... params) {
			progress = params[0];
			return null;
		}
    	
    	protected void onPostExecute(Void result)
    	{
			pBar.setProgress(progress);
			System.out.print(progress);
			super.onPostExecute(result);
    	}
    }

    /*下载指定文件*/
    public void DownloadFile(String url,String name){
        // Without a context nothing is shown and nothing is downloaded.
        if(mContext != null){
        	// Example: name "report.pdf" gives "/sdcard/PCmoblieDown/report.pdf"; the name is
        	// appended as given.
        	this.savePath = "/sdcard/PCmoblieDown/" + name;
        	File file = new File(savePath);
            //检查文件是否存在
        	if(file.exists()){
        		// For an existing file the dialog offers re-download (btn001), open (btn002) or
        		// close (btn003).
        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        		builder.setTitle("重新下载文件");
        		LayoutInflater inflater = LayoutInflater.from(mContext);
        		final View downView1 = inflater.inflate(R.layout.filedown1, null);
        		builder.setView(downView1);
        		dialog1 = builder.create();
        		checkbox1 = (CheckBox)downView1.findViewById(R.id.CheckBox001);
    			checkbox1.setChecked(checkedOpen);
    			checkbox1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    				
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					// checkedOpen is shared by both dialogs and kept across calls; installApk
    					// reads it to choose between opening the file and showing its path.
    					checkedOpen = isChecked; 
    				}
    			});
    			txt1 = (TextView)downView1.findViewById(R.id.txtpath001);
    			txt1.setText(savePath);
    			btn001 = (Button)downView1.findViewById(R.id.Button001);
    			btn002 = (Button)downView1.findViewById(R.id.Button002);
    			btn003 = (Button)downView1.findViewById(R.id.Button003);
    			btn001.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					// downfile shows its progress dialog and starts the thread before this
    					// dialog is dismissed.
    					downfile(url);
    					dialog1.cancel();
    				}
    			});
    			btn002.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					// Opens the existing file in whatever viewer fileType's MIME type resolves
    					// to.
    					Intent in = new Intent(Intent.ACTION_VIEW);
    					in.setDataAndType(Uri.fromFile(new File(savePath)),fileType(savePath));
    					mContext.startActivity(in);
    				}
    			});
    			btn003.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					dialog1.cancel();
    				}
    			});
    			dialog1.show();
    				
            }else{
            	//不存在，显示下载对话框
	        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    		// With no file yet, only download and cancel are offered.
	    		builder.setTitle("下载文件");
	    		LayoutInflater inflater = LayoutInflater.from(mContext);
	    		final View downView = inflater.inflate(R.layout.filedown, null);
	    		builder.setView(downView);
	    		dialog = builder.create();
	    		checkbox = (CheckBox)downView.findViewById(R.id.CheckBox01);
    			checkbox.setChecked(checkedOpen);
    			checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    				
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					checkedOpen = isChecked; 
    				}
    			});
    			txt = (TextView)downView.findViewById(R.id.txtpath01);
    			txt.setText(savePath);
    			btn01 = (Button)downView.findViewById(R.id.Button01);
    			btn02 = (Button)downView.findViewById(R.id.Button02);
    			btn01.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					downfile(url);
    					dialog.cancel();
    				}
    			});
    			btn02.setOnClickListener(new OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					dialog.cancel();
    				}
    			});
    			dialog.show();
            }
        }
    }
    /**
     * These hold the most recent dialog and its widgets so the click listeners can cancel them.
     */
    private AlertDialog dialog1 = null;
    private AlertDialog dialog = null;
    private Button btn01 = null;
    private Button btn02 = null;
    private Button btn001 = null;
    private Button btn002 = null;
    private Button btn003 = null;
    private TextView txt = null;
    private TextView txt1 = null;
    private CheckBox checkbox = null;
    private CheckBox checkbox1 = null;


    boolean checkedOpen = true;
    /**
     * Records DownFielPath for installApk and replaces apkUrl, so the runnable fetches this URL
     * into the current savePath.
     */
    void downfile(String Url){
    	DownFielPath = savePath;
        pBar = new ProgressDialog(mContext);
        pBar.setTitle("文件下载中");
        pBar.setMessage("请稍候...");
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				interceptFlag = true;
				DeleteFile();
			}
		});
        apkUrl = Url;
        pBar.show();
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }
    
    
    /**
     * 获取文件大小
     */
    private int getlength(){
    	// Sends its own GET to apkUrl only to read Content-Length into maxSize; the result is -1
    	// when the server sends no length and 0 when the request fails.
    	int length = 0;
    	 HttpClient client = new DefaultHttpClient();
         try {
             HttpResponse response = client.execute(new HttpGet(apkUrl));
             HttpEntity entity = response.getEntity();
             if (entity != null) {
				length = (int)entity.getContentLength();
				maxSize = length;
             }
         } catch (Exception e) {
             System.out.print(e);
         }
         client.getConnectionManager().shutdown(); // only the length was wanted
         return length;
    }
    
    
    
    private Runnable mdownApkRunnable = new Runnable(){
        public void run() {
        	try{
            URL url = new URL(apkUrl);
            URLConnection conn = null;
            int length = 0;
            // Up to ten attempts, each opening a connection and asking for the length; the first
            // positive length ends the loop, otherwise conn is the last connection made.
            for(int i=0;i<10;i++){
            	conn = url.openConnection();     
                conn.connect();     
                length = getlength();
                if (length > 0)
					break;
            }
            // isUpdate picks the directory to create, while the file itself always goes to
            // savePath.
            String root = "/sdcard/update";
            if(!isUpdate)
            	root = "/sdcard/PCmoblieDown/";
            File file = new File(root);
            InputStream is = conn.getInputStream();
            // A length of -1 from getlength still passes here; only 0 or a null stream sends
            // DOWN_FAIL.
            if (is != null && length != 0) {
            	if (!file.exists()) {     
                	file.mkdirs();    
                }    
            	
            	File ApkFile = new File(savePath);
            	if(!ApkFile.exists())
            		ApkFile.createNewFile();
            	
                FileOutputStream fos = new FileOutputStream(savePath);    
                int numread;    
                byte[] buf = new byte[1024];    
                
                // Each pass reads up to 1024 bytes and sends DOWN_UPDATE, so a 1 MiB file posts
                // about 1024 messages; end of stream sends DOWN_OVER, while a cancel leaves the
                // loop without it, so nothing is installed.
                do {
                	numread = is.read(buf);    
                	if (numread <= 0) {    
                		sendMsg(DOWN_OVER);    
                		break;    
                	}
                	count += numread;
                	fos.write(buf, 0, numread);
                	
                	sendMsg(DOWN_UPDATE);
                // 更新进度    
                } while (!interceptFlag);// 点击取消就停止下载.    
                
                fos.close();
                is.close();
            }else{
            	sendMsg(DOWN_FAIL);
            	return;
            }
            } catch (MalformedURLException e) {
            e.printStackTrace();
            } catch(IOException e){
            	e.printStackTrace();
            	sendMsg(DOWN_FAIL);
            }
        }
    };
    
    /**
     * Posting through mHandler moves every UI change off the download thread onto the handler's
     * thread.
     */
    private void sendMsg(int flag)
    {
    	Message msg = new Message();
    	msg.what = flag;
    	mHandler.sendMessage(msg);
    }

        
    /**
     * 安装APK内容
     */
    public void installApk() {
    	// Requires pBar to have been created by one of the download paths.
    	pBar.cancel();
        File apkfile = new File(savePath);
        if (apkfile.exists()) {
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	// isUpdate, set by backUpdate, selects between the self-update check and opening a
        	// downloaded file.
        	if(isUpdate)
        	{
        		// A package that fails the check is deleted and a toast is shown instead of
        		// installing.
        		if(!hasOwnSignature(apkfile)){
        			apkfile.delete();
        			Toast tost = Toast.makeText(mContext, "更新文件校验失败,请稍后重试", Toast.LENGTH_LONG);
        			tost.setGravity(Gravity.CENTER, 0, 0);
        			tost.show();
        			return;
        		}
        		// The package-archive MIME type routes the file to the system installer.
        		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
        		mContext.startActivity(i);
        	}else{
        		// checkedOpen true opens DownFielPath in a matching viewer; false only reports
        		// where the file was saved.
        		if(checkedOpen){
        			i.setDataAndType(Uri.fromFile(new File(DownFielPath)),fileType(DownFielPath));
					mContext.startActivity(i);
        		}else{
					Toast tost = Toast.makeText(mContext, "文件已下载至："+savePath, Toast.LENGTH_LONG);
					tost.setGravity(Gravity.CENTER, 0, 0);
					tost.show();
					
        		}
        	}
        }
    }

    /* 按扩展名得到文件类型, 以便打开它的程序 */
    private static String fileType(String path) {
    	String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
    	return type == null ? "*/*" : type;
    }

    /**
     * 校验下载的APK与当前程序包名及签名一致
     */
    private boolean hasOwnSignature(File apkfile) {
    	// Missing archive info, empty archive signatures or missing own signatures all give false,
    	// as does a lookup failure for the own package.
    	try {
    		PackageManager pm = mContext.getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
    		PackageInfo own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
    		if (archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| own == null || own.signatures == null)
    			return false;
    		// Arrays.equals compares the Signature arrays element by element, so both count and
    		// order must match along with the package name.
    		return own.packageName.equals(archive.packageName)
    				&& Arrays.equals(own.signatures, archive.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
}

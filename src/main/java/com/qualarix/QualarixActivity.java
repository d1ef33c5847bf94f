/*
 * Shows the remote-screen view full-screen in landscape and replaces the system options menu with
 * a grid dialog whose entries come from QualarixViewMenus.Instance. When Glob.isRestart is set,
 * onCreate resets shared static connection state. It then takes login values from the static
 * fields or the launching intent and builds a QualarixView sized to the display. A grid tap maps
 * its position to a menu tag, and each tag starts a dialog or action. The screen, operation and
 * color dialogs all go through showScreenSet, which tells them apart by title. On confirm it
 * writes preferences through Glob or sends a command through UdpHelper, reading controls that the
 * Init methods stored in fields.
 */
package com.qualarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Landscape, full-screen host for QualarixView. The system options menu is replaced by a grid
 * dialog built from QualarixViewMenus.Instance.
 */
public class QualarixActivity extends Activity {
	
	/**
	 * Login values set elsewhere; when non-null they take precedence over the intent extras read
	 * in onCreate.
	 */
	public static String __loginname;
	public static String __loginpassword;
	public static String __longinip;

	/**
	 * The one view created in onCreate; every dialog below takes its context from it.
	 */
	QualarixView __view = null;
	private GridView menuGrid;
	private RadioButton radiobtn1screen = null;
	private EditText txtviewWidth = null;
	private EditText txtviewHeight = null;
	private RadioButton radiobtn2screen = null;
	private CheckBox checkboxscreen = null;
	private RadioButton radiobtnOperate1 = null;
	private RadioButton radiobtnOperate2 = null;
	private CheckBox checkboxOperate = null; // 长时间
	/**
	 * Server color code that the color dialog sends and saves. The color dialog always overwrites
	 * the initial 1 through getColorindex when it opens.
	 */
	private int colorindex = 1;
	/**
	 * Labels in list order; a list position is not the code sent to the server, see getindex and
	 * getColorindex.
	 */
	private String[] coloritems = { "24位真彩", "16位真彩", "8位彩色", "8位灰度", "4位灰度", "2位灰度", "1位灰度" };
	/**
	 * Display size in pixels captured in onCreate; also the default values shown in the
	 * screen-settings dialog.
	 */
	int width = 0;
	int height = 0;
	private View screenview = null; // 设置屏幕
	private CheckBox chkBoxViewOnly = null;     // 不能操作

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 设置横屏
		UpdateManager.mContext = this;// 版本检测要用
		Display mDisplay = getWindowManager().getDefaultDisplay();
		width = mDisplay.getWidth();
		height = mDisplay.getHeight();
		// Published as statics so other classes see the local screen size; openMenuDialog reads
		// the height back.
		UdpHelper.__screenwidth = width;
		UdpHelper.__screenheight = height;

		// Static state from the earlier session would otherwise carry over into the new view, so
		// it is reset before the view is built.
		if (Glob.isRestart) {
			UdpHelper.IsExitApp = false;
			UdpHelper.SetSvrInfo(UdpHelper.__svraddressip, UdpHelper.__svrport);
			
    		UdpHelper.__myidofserver=-1;
    		QualarixView.__reciveremoteip=null;
    		soundPlay.__palywhenspeek=true;
    		QualarixView.__view1=null;
    		QualarixView.IsConnected=false;
    		QualarixView.__curfilerevinfo=null;
    		QualarixView.__runcheckdatano=0;
    		// the new view fits itself when the host's first screen message gives the size
    		UdpHelper.RemoteWidthInPixel=0;
    		UdpHelper.RemoteHeightInPixel=0;
    		
			Glob.isRestart = false;
		}
		// Extras are read only for values whose static field is null, so the bundle is needed only
		// when at least one static is unset.
		Bundle bd = getIntent().getBundleExtra("bd");
		String ip = QualarixActivity.__longinip;
		if (ip==null)
		{
			ip= bd.getString("IP");
		}
		String pwd = QualarixActivity.__loginpassword;
		if (pwd==null)
		{
			pwd = bd.getString("PassWord");
		}
		String username = QualarixActivity.__loginname;
		if (username==null)
		{
			username = bd.getString("User");
		}

		// requestWindowFeature must run before setContentView, so these window settings come
		// before the view is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		// Read before the view is constructed so the view-only preference is already set when
		// QualarixView starts.
		UdpHelper.__viewonly=Glob.GetValueAsBoolean(this, "ViewOnly", false);
		__view = new QualarixView(this, ip, username, pwd, width, height);
		setContentView(__view);
	}

	/**
	 * Replaces the content with a new QualarixView built from fixed connection values rather than
	 * the login values used in onCreate.
	 */
	void restart() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		this.setContentView(new QualarixView(this, "192.168.1.6", "", "123456",
				width, height));

	}

	/**
	 * Needs screenview inflated first. The size fields start at the display size and are
	 * overwritten by saved sizes only when fullscreen is off.
	 */
	void InitScreenView()
	{
		radiobtn1screen = (RadioButton) screenview.findViewById(R.id.radiobtn1screen);
		radiobtn2screen = (RadioButton) screenview.findViewById(R.id.radiobtn2screen);
		txtviewWidth = (EditText) screenview.findViewById(R.id.txtviewWidth);
		txtviewHeight = (EditText) screenview.findViewById(R.id.txtviewHeight);
		checkboxscreen = (CheckBox) screenview.findViewById(R.id.checkbox1screen);

		txtviewWidth.setText(String.valueOf(width));
		txtviewHeight.setText(String.valueOf(height));
		if(Glob.GetValueAsBoolean(this, "fullscreen", false))
		{
			radiobtn2screen.setChecked(true);
			radiobtn1screen.setChecked(false);
		}
		else 
		{
			radiobtn2screen.setChecked(false);
			radiobtn1screen.setChecked(true);
			String screenWidth = Glob.GetValue(this, "screenWidth");
			if (!(screenWidth.equals(null)) && !(screenWidth.equals("")))
				txtviewWidth.setText(screenWidth);
			String screenHeight = Glob.GetValue(this, "screenHeight");
			if (!(screenHeight.equals(null)) && !(screenHeight.equals("")))
				txtviewHeight.setText(screenHeight);
		}
		
		// Only checks the box; when the preference is false the layout's initial state stands.
		if(Glob.GetValueAsBoolean(this, "AspectRatio", true))
		{
			checkboxscreen.setChecked(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One placeholder item gives the system a menu to open, which in turn triggers
		// onMenuOpened.
		menu.add("menu");
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the system menu from showing, so only the grid dialog appears.
		openMenuDialog();
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	private View OperateView =null;    //操作设置
	/**
	 * Needs OperateView inflated first. Controls are disabled when the remote side forbids
	 * operation, then saved values are applied.
	 */
	void InitOperateView()
	{
		radiobtnOperate1=(RadioButton)OperateView.findViewById(R.id.radiobtn1opearate);
		radiobtnOperate2=(RadioButton)OperateView.findViewById(R.id.radiobtn2opearate);
		//默认操作本地，后来根据是否选中再修改
		radiobtnOperate1.setChecked(true);
		checkboxOperate=(CheckBox)OperateView.findViewById(R.id.checkbox1opreate);  //长时间
		chkBoxViewOnly=(CheckBox)OperateView.findViewById(R.id.CheckBoxNOOperate);
		if(__view.ViewOnlyByRemote())
		{
			radiobtnOperate1.setEnabled(false);
			radiobtnOperate2.setEnabled(false);
			checkboxOperate.setEnabled(false);
			chkBoxViewOnly.setEnabled(false);
		}
		else
		{
			radiobtnOperate1.setEnabled(true);
			radiobtnOperate2.setEnabled(true);
			checkboxOperate.setEnabled(true);
			chkBoxViewOnly.setEnabled(true);
		}
		
		// Checking the first option unchecks the second; no such listener is set on the second
		// button.
		radiobtnOperate1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked==true)
				{
					radiobtnOperate2.setChecked(false);
				}			
			}
		});
		
		chkBoxViewOnly.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					
			}
		});
		//从内存读数据
		SharedPreferences sp = this.getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE); 
		// Mouse-by-mobile wins. Otherwise "oper", written by the first confirmed save, shows
		// whether settings exist; with none saved the method returns early and both checkboxes
		// keep their layout state.
		if (sp.getBoolean("mouseByMobile", false)==true){
			radiobtnOperate2.setChecked(true);
			radiobtnOperate1.setChecked(false);

		}else{
			if(sp.getString("oper","").equals(null) || sp.getString("oper","").equals("")) return;
			radiobtnOperate2.setChecked(false);
			radiobtnOperate1.setChecked(true);

		}
		checkboxOperate.setChecked(sp.getBoolean("RightMenuWhenLongProcess", false));
		chkBoxViewOnly.setChecked(sp.getBoolean("ViewOnly", false));
	}
	// 显示gritview menu 菜单
	private void openMenuDialog() {
		View menuView = View.inflate(this, R.layout.gridview_menu, null);
		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);

		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter());
		menuGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The position is translated through QualarixViewMenus, so list order can change
				// without changing the tags handled below. An out-of-range position gives -1,
				// which matches no branch and just closes the dialog.
				int tab=QualarixViewMenus.GetMenuItemTabByNo(position);
				if(tab==0)   //在线升级
				{
					UpdateManager update = new UpdateManager();
					UpdateManager.mContext = __view.getContext();
					update.checkUpdateInfo(true);
					Toast toast = Toast.makeText(__view.getContext(),"版本检测中,请稍后...", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else if(tab==1)//在线人员
				{
					final LayoutInflater imsgfact = LayoutInflater.from(__view.getContext());
					View txtMsg2 = imsgfact.inflate(R.layout.msgchat,null);
					EditText edit=(EditText)findViewById(R.id.msgTxt);
					PeopleHelper.showPeopleList(__view.getContext(),edit,txtMsg2);
				}
				else if(tab==2)   //文件列表
				{
					FileHelper.showFileList(__view.getContext());
				}
				else if(tab==3)   //屏幕缩放
				{
					final LayoutInflater factory = LayoutInflater.from(__view.getContext());
					screenview = factory.inflate(R.layout.setscreen, null);
					InitScreenView();
					showScreenSet("屏幕设置(缩小屏幕可以提速/省流量)", screenview);
				}
				else if(tab==4)  //操作设置
				{
					final LayoutInflater factory = LayoutInflater.from(__view.getContext());
					OperateView = factory.inflate(R.layout.operate, null);
					InitOperateView();
					if(__view.ViewOnlyByRemote())
						showScreenSet("鼠标操作设置(PC端禁止了用户操作)", OperateView);
					else
						showScreenSet("鼠标操作设置", OperateView);
				}
				else if(tab==5)   //色彩设置
				{
					showScreenSet("色彩设置(降低色彩可提速/省流量)", null);
				}
				else if(tab==6)   //多显示器
				{
	                // One entry per monitor, with the count parsed from the view's __monitor
	                // string and 1 when that is null or empty; e.g. "3" lists three monitors, and
	                // picking the third sends monitor=2.
	                AlertDialog.Builder buildWnds =new AlertDialog.Builder(__view.getContext());
					String[] items = new String[] { "显示器1"};
					int defcheckedwindow=monitorindex;
	                buildWnds.setTitle("多显示器(点击切换)");  
					int monitorcount=1;
	                if(__view.__monitor != null && !(__view.__monitor.equals("")))
	                {
	                	monitorcount=Integer.parseInt(__view.__monitor);
	                }
	                
					ArrayList<String> arr=new ArrayList<String>();
					for(int index=1;index<=monitorcount;index++)
						arr.add("显示器"+String.valueOf(index));
					items=arr.toArray(new String[0]);
					buildWnds.setSingleChoiceItems(items, defcheckedwindow,  
							new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {   
							// monitorindex persists across dialogs. If no entry is tapped, the last
							// value (initially 0, the first monitor) is sent.
							monitorindex=which;   
						}  
				     });
	                buildWnds.setPositiveButton("确定", new OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {   
							UdpHelper.SendMsgToServerAndWaitOK(String.format("from=client\naction=monitor\nmonitor=%d", monitorindex),true,false);
						}   
					});  
	            
					buildWnds.setNegativeButton("取消", new OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int which) {  
	               
						}  
					});  
					buildWnds.create().show();  
				}
				else if(tab==7)   //我要讲话
				{
	                AlertDialog.Builder buildAlert =new AlertDialog.Builder(__view.getContext());
	                buildAlert.setTitle("我要讲话");  
	                // Checked means no sound plays while speaking; on confirm the choice goes to
	                // soundPlay.__palywhenspeek and the speak icon is shown.
	                final CheckBox ch =new CheckBox(__view.getContext());
	                ch.setChecked(soundPlay.__palywhenspeek);
	                ch.setText("我讲话时不播放声音");
	                buildAlert.setView(ch);
	                buildAlert.setPositiveButton("确定", new OnClickListener() {  
	                	@Override  
	                	public void onClick(DialogInterface dialog, int which) {  
	                		if(ch.isChecked()==true)
	                		{
	                			soundPlay.__palywhenspeek=true;
	                		}else
	                		{
	                			soundPlay.__palywhenspeek=false;
	                		}
	                		SpeekIconHelper.Show(__view);
	                	}  
	                });           
	                buildAlert.create().show();  					
				}
				else if(tab==8)   //帮助
				{
					AboutUs.showHelp(__view.getContext());
				}
				else if(tab==9)   //关于
				{
					AboutUs.showAbout(__view.getContext());
				}
				else if(tab==10)   //退出
				{
					ExitSys();
				}
				else if(tab==11)
				{
					SpeekIconHelper.Show(__view);
				}
				// Runs after every branch, so the grid closes even when the chosen action opens
				// its own dialog.
				menuDialog.cancel();
			}
		});
		Window w = menuDialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = UdpHelper.__screenheight + 20;// 初始显示时
		menuDialog.show();
	}

	int monitorindex=0;
	/**
	 * Maps a server color code to its position in coloritems; e.g. code 1 gives position 3. Codes
	 * outside 0..6 give 0.
	 */
	int getindex(int colo)
	{
		int indx=0;
		switch (colo) {
			case 0:
				indx=0;
				break;
			case 1:
				indx=3;
				break;
			case 2:
				indx=4;
				break;
			case 3:
				indx=2;
				break;
			case 4:
				indx=1;
				break;
			case 5:
				indx=5;
				break;
			case 6:
				indx=6;
				break;

		}
		return indx;
	}
	//变量 colorindex表示发送中的color值！
	int getColorindex(int indx) {
		switch (indx) {
			case 0:
				colorindex = 0;
				index=indx;
				break;
			case 1:
				colorindex = 4;
				index=indx;
				break;
			case 2:
				colorindex = 3;
				index=indx;
				break;
			case 3:
				colorindex = 1;
				index=indx;
				break;
			case 4:
				colorindex = 2;
				index=indx;
				break;
			case 5:
				colorindex = 5;
				index=indx;
				break;
			case 6:
				colorindex = 6;
				index=indx;
				break;
		}
		return colorindex;
	}
	/**
	 * Position of the color item to preselect. It persists across dialogs, so with no current or
	 * saved color the last position is reused; the first time it falls back to position 1, code 4.
	 */
	int index = -1;
	/**
	 * Shared by three dialogs: with view null it shows the color list, otherwise the given view.
	 * The confirm handler chooses its action by a substring of title, so callers' titles must keep
	 * those words.
	 */
	void showScreenSet(final String title, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(__view.getContext());
		builder.setTitle(title);
		SharedPreferences colorsharp = __view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE);
		//默认颜色选中 
		String colorindex1=__view.QueryColor();
		// The color the view reports wins over the saved preference; both are server codes and are
		// converted to a list position.
		if (!(colorindex1.equals(null)) && !(colorindex1.equals("")))
		{
			int indexc=Integer.parseInt(colorindex1);
			//映射成班组件中的索
			index=getindex(indexc);
		}
		else
		{
			int saved = Glob.ConvStrToInt(colorsharp.getString("colorindex", "-1"), -1);
			if (saved != -1) index=getindex(saved);
		}
		if (view == null) {
			if (index == -1) {
				index = 1;
			}
			// Syncs colorindex with the preselected item, so confirming without a tap sends that
			// item's code.
			getColorindex(index);

			builder.setSingleChoiceItems(coloritems, index, 
					new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {   
					getColorindex(which);   
				}  
			});
		} else {
			builder.setView(view);
		}

		builder.setPositiveButton("确定", new OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				// Fullscreen saves only the flag; a fixed size also saves the typed width and
				// height as text. The view then reloads the saved size and refits itself.
				if (title.contains("屏幕设置")) {
					if (radiobtn2screen.isChecked() == true)
					{
						Glob.WriteValue(__view.getContext(), "fullscreen", true);
					} else {
						Glob.WriteValue(__view.getContext(), "fullscreen", false);
						Glob.WriteValue(__view.getContext(), "screenWidth", txtviewWidth.getText().toString());
						Glob.WriteValue(__view.getContext(), "screenHeight", txtviewHeight.getText().toString());
					}
					Glob.WriteValue(__view.getContext(), "AspectRatio", checkboxscreen.isChecked());

					__view.ReadViewSizeFromFile();
					__view.AdjuectViewSize();
				}
				else if (title.contains("鼠标操作设置")) {
					
					// When the remote side forbids operation, confirming saves nothing.
					if(__view.ViewOnlyByRemote())  //=true,则为PC端不允许。
					{}
					else
					{
						// Marker that InitOperateView checks to know settings have been saved at
						// least once.
						Glob.WriteValue(__view.getContext(), "oper","operyes");
						if (radiobtnOperate2.isChecked() == true)
							Glob.WriteValue(__view.getContext(), "mouseByMobile", true);
						else
							Glob.WriteValue(__view.getContext(), "mouseByMobile", false);
						Glob.WriteValue(__view.getContext(), "RightMenuWhenLongProcess", checkboxOperate.isChecked());
						Glob.WriteValue(__view.getContext(), "ViewOnly", chkBoxViewOnly.isChecked());
						UdpHelper.__viewonly=chkBoxViewOnly.isChecked();
					}
				}
				else if (title.contains("色彩设置")) {
					// Stores the server code, not the list position. If nothing was tapped, this
					// is the code preselected when the dialog opened.
					Glob.WriteValue(__view.getContext(), "colorindex", String.valueOf(colorindex));
					UdpHelper.SendMsgToServerAndWaitOK(String.format("from=client\naction=setcolor\ncolor=%d", colorindex),true,false);
				}
			}            
		});
		AlertDialog dia1= builder.create();
		Window w = dia1.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		w.setAttributes(lp);
		dia1.show();
	}

	AlertDialog menuDialog = null;// menu菜单Dialog

	/**
	 * Keys must match those put by QualarixViewMenus.ToAdapterList; grid positions follow the
	 * order of the Instance list.
	 */
	private ListAdapter getMenuAdapter() {
		ArrayList<HashMap<String, Object>> data = QualarixViewMenus.ToAdapterList();
		return new SimpleAdapter(this, data,
				R.layout.item_menu,
				new String[] { "itemImage", "itemText" }, 
				new int[] { R.id.item_image, R.id.item_text});
	}
	/**
	 * With no connection it closes and ends the process at once; while connected it asks first,
	 * and cancel leaves everything running.
	 */
	void ExitSys() {
		if (QualarixView.IsConnected == false) {
			__view.CloseConnect();
			System.exit(0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出确认");
			builder.setMessage("确实要退出程序吗？");
			builder.setPositiveButton("确定", new OnClickListener() { 

				@Override 
				public void onClick(DialogInterface dialog,int which) {
					__view.CloseConnect();
					System.exit(0);
				} 

			});
			builder.setNegativeButton("取消", new OnClickListener() { 

				@Override 
				public void onClick(DialogInterface dialog, int which) {

				}

			});
			builder.show();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			ExitSys();
			return true; // the confirmation decides; the default handling would finish now
		}
		return super.onKeyDown(keyCode, event);
	}

}

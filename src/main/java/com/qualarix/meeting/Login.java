/*
 * Shows a start screen split into four touchable quadrants, and each quadrant runs one action: a
 * product description, a settings dialog for host, password and name, a connection prompt, or a
 * file list. The touch view records the pressed quadrant on finger down and tints it, then on
 * finger up maps it to a command number that Do dispatches. Connection details are kept in three
 * static strings and in values stored through Glob. Setting writes both. Test and FileList read
 * the stored values and open another activity only when all three are non-empty, otherwise they
 * fall back to Setting. onCreate also registers this activity in Glob and starts an update check.
 */
package com.qualarix.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qualarix.AboutUs;
import com.qualarix.Glob;
import com.qualarix.QualarixActivity;
import com.qualarix.QualarixViewMenus;
import com.qualarix.MyTextView;
import com.qualarix.R;
import com.qualarix.UpdateManager;

public class Login extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		///页面标题设置
		this.setTitle("远程平板会议系统");//自己定标题
		QualarixViewMenus.putDefMenus();
		
		//把自己加入静态程序上下文
		Glob.__longincontext = this;
		Glob.__showbuymsg = false;
		
		// The whole screen is one custom view with no layout resource, so the quadrant geometry
		// comes from the view's own size when it is first drawn.
		setContentView(new LoginView(this));
		

		//自动升级检测
		UpdateManager update = new UpdateManager();
		// The static context is assigned before checkUpdateInfo is started.
		UpdateManager.mContext = this;
		update.checkUpdateInfo(false);	
  	}
  	
	/**
	 * 按键事件
	 */
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		// The back key ends the whole process at once, so super.onKeyDown is reached only for
  		// other keys.
  		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
  			//退出程序
  			System.exit(0);//直接退出
  		}
  		return super.onKeyDown(keyCode, event);
  	}
  	
  	/**
  	 * Command numbers come from the quadrants: 0 is top-left, 1 is top-right, 2 is bottom-left and
  	 * 3 is bottom-right. Any other value, such as the -1 onTouchEvent passes when no quadrant
  	 * matches, does nothing.
  	 */
  	private void Do(int cmd)
  	{
  		switch(cmd)
  		{
	  	case 0:
	  		production();
	  		break;
	  	case 1:
	  		Setting();
	  		break;
	  	case 2:
	  		Test("即将连接到会议主机，\n\n确实要连接吗？");
	  		break;
	  	case 3:
	  		FileList();//文件共享
	  		break;
	  	}
  	}
  	
  	void showabout()
  	{
  		AboutUs.showAbout(this);
  	}
  	/**
  	 * 产品介绍
  	 */
  	void production(){
       // The text is built by concatenation and shown with its title through MyTextView.ShowMsg.
       String  display = "";
       display+= "   http://www.product.example\n\n";
       display+= "   远程平板会议系统是一款基于平板电脑的远程会议软件，核心功能是：主持会议的PC电脑对参入会议的平板电脑进行实时屏幕广播和实时语音广播，辅助功能有：共享主持人召开会议的实时视频、会议文件的共享、在线表决、消息交流等； \n ";
       display+= "   会议主持人操作电脑的画面，包括操作鼠标的过程都可以实时传递给入会者；会议主持人可以一边演讲ppt，一边通过摄像头实时直播图像信息、实时直播语音；主持人可以将文件共享给入会者，入会者可以通过平板电脑下载文件；会议主持人可以发起表决（例如从张三、李四、王五三人中选择一人担任组长），入会者收到表决请求后，可以进行在线表决，表决结果可以同步直播给入会者； \n ";
       display+= "   会议主持人可以授权入会的平板电脑来操作主持会议的PC机，从而达到互动的效果； \n ";
       display+= "   本系统支持跨地域召开会议（例如南京公司召开的会议，在北京出差的人可以参入，北京总部可以召集南京、上海、武汉、沈阳等地的分公司召开会议）；主持会议的PC电脑和参入会议的平板电脑，都不必工作在公网环境中，普通办公环境下的局域网即可，本产品提供有互联网穿越服务器，辅助处于不同局域网环境中的设备互联互通，只要能上网，就能参入会议；平板电脑是通过wifi接入的，无论是单位内部的wifi还是异地宾馆的wifi，能上网就能参入会议，当然3g手机也可以接入； \n ";
       display+= "   本产品能适应恶劣的网络环境，用户可以通过缩小屏幕、降低色彩等手段降低数据的传输量，从而确保语音传输的稳定性； \n ";
       display+= "   如果实在不方便使用平板电脑，例如走在大街上、或是在商场，也可以用手机来参入会议。 \n\n ";
       display+="   http://www.product.example";
  		MyTextView.ShowMsg(this, " 产品介绍",display);

  	}
  	
  	void FileList()
  	{
		// Opens the file list only when all three stored values are non-empty. Otherwise
		// the settings dialog opens instead.
		if(!"".equals(Glob.GetValue(this, "ipini")) && !"".equals(Glob.GetValue(this, "pwdini")) && !"".equals(Glob.GetValue(this, "name")))
		{
	  		//进入文件夹列表
	  		Intent iner = new Intent();
	  		iner.setClass(this, filelist.class);
	  		startActivity(iner);
		}else
		{
			Setting();
		}
  	}
  	
  	void Test(String msg)
  	{
		if(!"".equals(Glob.GetValue(this, "ipini")) && !"".equals(Glob.GetValue(this, "pwdini")) && !"".equals(Glob.GetValue(this, "name")))
		{
	  		// On success the stored values are copied into the static fields, and the connect
	  		// button's listener reads those fields when it builds the Intent.
	  		Name = Glob.GetValue(this, "name");
	  		ipstr = Glob.GetValue(this, "ipini");
	  		pwdstr = Glob.GetValue(this, "pwdini");
	  		
	  		///确实要连接？
	  		AlertDialog.Builder build = new AlertDialog.Builder(this);
	  		build.setTitle("连接会议演示主机");
	  		build.setMessage(msg);
	  		build.setPositiveButton("连接", 
	  				new DialogInterface.OnClickListener(){
	  					@Override
		        		public void onClick(DialogInterface dialog, int which) {
				        	Intent iner = new Intent();
				        	// 设置Class属性  
				        	iner.setClass(Login.this, QualarixActivity.class);   
				        	Bundle bd = new Bundle();
				        	bd.putString("IP", ipstr);
				        	bd.putString("User", Name);
				        	bd.putString("PassWord", pwdstr);
				        	// QualarixActivity gets one nested Bundle under "bd", with the keys
				        	// IP, User and PassWord.
				        	iner.putExtra("bd", bd);
				        	startActivity(iner);
		        		}
	  		});
	  		build.setNegativeButton("取消",
	  				new DialogInterface.OnClickListener(){
	  					@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        		}
	  		});
	  		build.create().show();
		}
		else
		{
			Setting();
		}
  	}
  	
  	
  	/**
  	 * Uses the same three keys that Test and FileList check before they proceed.
  	 */
  	void writeSetting(String name, String ip, String pwd)
  	{
  		Glob.WriteValue(this, "name", name);
  		Glob.WriteValue(this, "ipini", ip);
  		Glob.WriteValue(this, "pwdini", pwd);
  	}

  	
  	void Setting()
  	{
  		  AlertDialog.Builder build = new AlertDialog.Builder(this);
		  build.setTitle("系统设置"); 
		  build.setMessage("请在此设置您的会议主机标识(或IP地址)和密码。"); 
		  View vi = LayoutInflater.from(this).inflate(R.layout.meetingset, null);
		  final EditText txtname = (EditText)vi.findViewById(R.id.EditTextName);
		  final EditText txtip = (EditText)vi.findViewById(R.id.EditTextIP);
		  final EditText txtpwd = (EditText)vi.findViewById(R.id.EditTextPwd);
		  //获取
	  		String name = Name;
	  		String ipstr = Login.ipstr;
	  		String pwd = Login.pwdstr;
		  //尝试更新
	  		if(Glob.GetValue(this, "ipini")!="") ipstr = Glob.GetValue(this, "ipini");
	  		if(Glob.GetValue(this, "pwdini")!="") pwd = Glob.GetValue(this, "pwdini");
	  		if(Glob.GetValue(this, "name")!="") name = Glob.GetValue(this, "name");
	  		//显示
	  		txtip.setText(ipstr);
	  		txtpwd.setText(pwd);
	  		txtname.setText(name);
	  		
		  build.setView(vi);
		  build.setPositiveButton("保存",
		  		new DialogInterface.OnClickListener(){ 
		        	@Override 
		            public void onClick(DialogInterface dialog, int which) {
				  		String name = txtname.getText().toString();
				  		String ip = txtip.getText().toString();
				  		String pwd = txtpwd.getText().toString();
				  		// Saving updates the static fields and the stored values together, so Test
				  		// reads the new settings back from storage on the next attempt.
				  		Name = name;
				  		Login.ipstr = ip;
				  		pwdstr = pwd;
				  		writeSetting(name, ip, pwd);
		        	} 
		  });
		  // Cancel writes nothing, so the edits are discarded.
		  build.setNegativeButton("取消", 
		  		new DialogInterface.OnClickListener(){ 
		        	@Override 
		            public void onClick(DialogInterface dialog, int which) { 
		        		dialog.dismiss();
		        	} 
		  });
		  build.create().show();
  	}

  	
	/**
	 * The four quadrant rectangles are created lazily in onDraw from the view's size and are never
	 * recomputed afterwards, so they keep the size from the first draw.
	 */
	public class LoginView extends View{
		Rect rect0 = null;
		Rect rect1 = null;
		Rect rect2 = null;
		Rect rect3 = null;
		/**
		 * Holds the quadrant under the pressed finger, or null. onDraw tints it, and onTouchEvent
		 * uses it on finger up.
		 */
		Rect rectsel = null;
  		public LoginView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int _Width = this.getWidth();
			int _Height = this.getHeight();
			
			canvas.drawColor(Color.WHITE);//白背景
					
			///创建矩形区域
			if(rect0 == null)
			{
				rect0 = new Rect(0, 0, _Width/2, _Height/2);
			}
			if(rect1 == null)
			{
				rect1 = new Rect(_Width/2, 0, _Width, _Height/2);
			}
			if(rect2 == null)
			{
				rect2 = new Rect(0, _Height/2, _Width/2, _Height);
			}
			if(rect3 == null)
			{
				rect3 = new Rect(_Width/2, _Height/2, _Width, _Height);
			}
					
  			int gray = Color.parseColor("#888888");
  			int white = Color.parseColor("#ffffff");
  			
  			//垂直背景
  			GradientDrawable mDrawable1 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { white, gray });
  			mDrawable1.setShape(GradientDrawable.RECTANGLE);
  			mDrawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
  			// This is a 15-pixel strip just left of the vertical centre line, fading from white to
  			// gray, which acts as the vertical divider.
  			mDrawable1.setBounds(new Rect(_Width/2 - 15, 0, _Width/2, _Height));
  			mDrawable1.draw(canvas);
  			
  			//水平背景
  			GradientDrawable mDrawable0 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { gray, white });
  			mDrawable0.setShape(GradientDrawable.RECTANGLE);
  			mDrawable0.setGradientType(GradientDrawable.LINEAR_GRADIENT);
  			// This is a 15-pixel strip just below the horizontal centre line, fading from gray to
  			// white, which acts as the horizontal divider.
  			mDrawable0.setBounds(new Rect(0, _Height/2, _Width, _Height/2 + 15));
  			mDrawable0.draw(canvas);
				
			DrawImg(canvas, R.drawable.mt005, rect0);
			DrawImg(canvas, R.drawable.mt006, rect1);
			DrawImg(canvas, R.drawable.mt007, rect2);
			DrawImg(canvas, R.drawable.mt008, rect3);
			
			// An alpha of 127 out of 255 gives a roughly half-transparent red. It is drawn after
			// the images so it covers the pressed quadrant.
			int opacity = 127;// 值的范围在0到255之间，0是完全透明，255是完全不透明  
			int alphaColor = Color.argb(opacity, 255, 0, 0);  
			Paint paint = new Paint(); 
			paint.setColor(alphaColor); 
			if(rectsel != null)
			{
	             canvas.drawRect(rectsel, paint);  
			}
		}
		private void DrawImg(Canvas canvas, int resid, Rect rect) {
			//载入原始图像
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
			DrawImg(canvas, bmp, rect);
		}
		private void DrawImg(Canvas canvas, Bitmap bmp, Rect rect) 
		{
	        int w = bmp.getWidth();    
	        int h = bmp.getHeight();
	        //居中
	        int l = (rect.width() - w)/2 + rect.left;
	        int t = (rect.height() - h)/2 + rect.top;
			//源图片区域与显示区域
			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(l, t, l + w, t + h);
			canvas.drawBitmap(bmp, src, dst, null);
		}		
		boolean Hittest(Rect rect, float x, float y)
		{
			if(rect == null) return false;
			// The comparisons are strict, so points exactly on an edge hit nothing. For example, x
			// equal to width/2 lies on the shared centre line and misses both rect0 and rect1.
			return (x > rect.left && x < rect.right) && (y > rect.top && y < rect.bottom);  
		}
		
		@Override 
		public boolean onTouchEvent(MotionEvent event) {
			float __x = event.getX();
			float __y = event.getY();
			
			switch (event.getAction()) 
			{ 
			// Before the first draw the rects are null, and Hittest returns false for them, so
			// rectsel stays null.
			case MotionEvent.ACTION_DOWN:
				if(Hittest(rect0, __x, __y))
				{
					rectsel = rect0;
				}
				else if(Hittest(rect1, __x, __y))
				{
					rectsel = rect1;
				}
				else if(Hittest(rect2, __x, __y))
				{
					rectsel = rect2;
				}
				else if(Hittest(rect3, __x, __y))
				{
					rectsel = rect3;
				}else
				{
					rectsel = null;
				}
				postInvalidate(); 
				break;
			case MotionEvent.ACTION_UP:
				// The pressed quadrant fires no matter where the finger is released, because the
				// up coordinates are never tested.
				if(rectsel != null)
				{
					// A point 5 pixels inside rectsel's top-left corner identifies the quadrant.
					// For rect1, which has left W/2 and top 0, that point is (W/2 + 5, 5), which
					// hits rect1 and gives cmd 1.
					int x = rectsel.left + 5;
					int y = rectsel.top + 5;
					// The selection is cleared before Do runs, so the tint is removed when the
					// dialog or activity opens.
					rectsel = null;
					postInvalidate(); 
					int cmd = -1;
					if(Hittest(rect0, x, y))
					{
						cmd = 0;
					}
					else if(Hittest(rect1, x, y))
					{
						cmd = 1;
					}
					else if(Hittest(rect2, x, y))
					{
						cmd = 2;
					}
					else if(Hittest(rect3, x, y))
					{
						cmd = 3;
					}
					Do(cmd);
				}
				break;
			} 
			// Returning true consumes ACTION_DOWN, so this view also receives the matching
			// ACTION_UP.
			return true; 
		} 

	}
	/**
	 * These static fields are shared by all instances. Setting and Test fill them, and they hold
	 * the name, host and password for the connect dialog and as defaults for the settings form.
	 */
	public static String Name = "";
	public static String ipstr = "";
	public static String pwdstr = "";

}

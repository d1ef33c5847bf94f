/*
 * Shows the start screen as four picture tiles, one per quadrant, and runs a different action for
 * the tile a touch is pressed on: help text, host settings, connecting to the saved host, or
 * logging into a demo host. onCreate registers the menu entries, installs the tile view and starts
 * an update check. The saved host address and password are stored under the keys ipini and pwdini
 * and mirrored in the static ipstr and pwdstr; Setting writes them and Connect reads them. Both
 * login paths hand the address and password to QualarixActivity through its static fields, then
 * start it.
 */
package com.qualarix.app;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qualarix.AboutUs;
import com.qualarix.Glob;
import com.qualarix.QualarixActivity;
import com.qualarix.QualarixViewMenus;
import com.qualarix.MyTextView;
import com.qualarix.UpdateManager;

public class Login extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Glob.__longincontext = this;
		setTitle("掌上PC -- 电脑遥控器");
		
		//设置分类菜单
		QualarixViewMenus.Add("在线升级", R.drawable.update, 0);
		QualarixViewMenus.Add("屏幕设置", R.drawable.screenset, 3);
		QualarixViewMenus.Add("操作设置", R.drawable.operateset, 4);
		QualarixViewMenus.Add("色彩设置", R.drawable.colorset, 5);
		QualarixViewMenus.Add("多显示器", R.drawable.windows, 6);
		
		QualarixViewMenus.Add("我要讲话", R.drawable.record, 11);
		QualarixViewMenus.Add("帮助", R.drawable.menu_help, 8);
		QualarixViewMenus.Add("关于", R.drawable.menu_about, 9);
		QualarixViewMenus.Add("退出", R.drawable.exit, 10);
		
		// The whole screen is the tile view; everything after setup happens through its touch
		// handling and the dialogs it opens.
		setContentView(new LoginView(this));
		
		//自动检查更新
		UpdateManager update = new UpdateManager();
		// UpdateManager takes its context from a static field, so that field is assigned before
		// the check starts.
		UpdateManager.mContext = this;
		update.checkUpdateInfo(false);		
	}
		
	@Override
	/**
	 * 按返回键退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// System.exit ends the whole process on Back, so super.onKeyDown only handles the other
		// keys.
		if(event.getKeyCode()== KeyEvent.KEYCODE_BACK)
			System.exit(0);
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Splits itself into four equal quadrants, draws a picture centred in each and tints the
	 * pressed one; a release maps the pressed tile to a command 0 to 3 for Do.
	 */
	public class LoginView extends View
	{
		public LoginView(Context context) {
			super(context);		
		}
		/**
		 * The tile rectangles are built on the first onDraw from the size at that moment and kept
		 * after that, so they stay null until the view has drawn once; rectsel points at the
		 * pressed tile, or is null.
		 */
		Rect rect0=null;
		Rect rect1=null;
		Rect rect2=null;
		Rect rect3=null;	
		Rect rectsel=null;
		@Override
		protected void onDraw(Canvas canvas) {	
			super.onDraw(canvas);
			// Example: a 480×800 view gives rect0 (0,0,240,400) top left, rect1 (240,0,480,400)
			// top right, rect2 (0,400,240,800) bottom left and rect3 (240,400,480,800) bottom
			// right.
			int _Width = this.getWidth();
			int _Height = this.getHeight();			
			canvas.drawColor(Color.WHITE);
			//矩形框
			if(rect0==null)
			rect0 = new Rect(0,0, _Width/2, _Height/2);
			if(rect1==null)
				rect1 = new Rect(_Width/2,0, _Width, _Height/2);
			if(rect2==null)
				rect2 = new Rect(0,_Height/2, _Width/2, _Height);
			if(rect3==null)
				rect3 = new Rect(_Width/2,_Height/2, _Width, _Height);
			int begcolor = Color.parseColor("#888888");
			int endcolor = Color.parseColor("#ffffff");
			// 定义GradientDrawable 对象	    
			GradientDrawable mDrawable1 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { endcolor,begcolor }); 
			mDrawable1.setShape(GradientDrawable.RECTANGLE); 
			mDrawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT); 
			// A 15-pixel strip just left of the vertical centre line, white at its left edge and
			// grey at its right, divides the left and right tiles.
			Rect bounds = new Rect(_Width/2-15,0, _Width/2, _Height);
			mDrawable1.setBounds(bounds);

			mDrawable1.draw(canvas);
			
			GradientDrawable mDrawable0 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { begcolor,endcolor}); 
			mDrawable0.setShape(GradientDrawable.RECTANGLE); 
			mDrawable0.setGradientType(GradientDrawable.LINEAR_GRADIENT); 
			// A 15-pixel strip just below the horizontal centre line, grey at its top and white at
			// its bottom, divides the top and bottom tiles.
			Rect bounds1 = new Rect(0,_Height/2, _Width,_Height/2 + 15);
			mDrawable0.setBounds(bounds1);
			mDrawable0.draw(canvas);
			
			
			// The pictures are drawn after the divider strips, so wherever an image reaches a
			// strip it covers it.
			DrawImg(canvas, R.drawable.pc02, rect0);
			DrawImg(canvas, R.drawable.pc04, rect1);
			DrawImg(canvas, R.drawable.pc03, rect2);
			DrawImg(canvas, R.drawable.pc05, rect3);			
			int alpha = 127;
			int red = 255;
			int green = 0;
			int blue = 0;
			// Half-transparent red (alpha 127 of 255) goes over the pressed tile as the press
			// highlight; nothing is drawn when no tile is pressed.
			int intColor = Color.argb(alpha, red, green, blue);
			Paint paint = new Paint();
			paint.setColor(intColor);
			if(rectsel!=null)
			canvas.drawRect(rectsel, paint);
		}

		private void DrawImg(Canvas canvas, int resid,Rect rect) {
			// Each onDraw decodes all four resources again.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),resid); 
			DrawImg(canvas,bmp,rect);
		}
		private void DrawImg(Canvas canvas,Bitmap bmp,Rect rect)
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// Centres the bitmap at its own size without scaling: a 100×80 image in tile
			// (240,0,480,400) gets left = (240-100)/2+240 = 310 and top = (400-80)/2+0 = 160. A
			// bitmap larger than the tile gets a negative offset and spills past it.
			int l = (rect.width()-w)/2+rect.left;
			int t = (rect.height()-h)/2+rect.top;
			canvas.drawBitmap(bmp,new Rect(0,0,w,h) , new Rect(l,t,l+w,t+h), null);
	
		}	
		boolean  Hittest(Rect rect,float x,float y)
		{
			// Bounds are exclusive on all four sides, so a point exactly on a tile edge or on a
			// centre line hits no tile; a null rectangle, as before the first draw, never hits.
			return(rect!=null && x > rect.left && x < rect.right && y>rect.top && y<rect.bottom);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float __x = event.getX();
			float __y = event.getY();
			int action = event.getAction();
			
			switch(action)
			{				
				// On press, the first tile that contains the point becomes the selection, or none
				// does, and the redraw shows or clears the highlight.
				case MotionEvent.ACTION_DOWN:				
					if(Hittest(rect0, __x, __y))		
						rectsel = rect0;
					else if(Hittest(rect1, __x, __y))
						rectsel = rect1;
					else if(Hittest(rect2, __x, __y))
						rectsel = rect2;
					else if(Hittest(rect3, __x, __y))
						rectsel = rect3;					
					else
						rectsel = null;
					postInvalidate();
					break;
				// The release acts only when the press selected a tile, wherever the finger is
				// lifted; move events are ignored.
				case MotionEvent.ACTION_UP:
					if(rectsel!=null)
					{
						// The tile is identified again by a point 5 pixels inside its top-left
						// corner, because the exclusive Hittest would miss the corner itself. For
						// rect1 (240,0,480,400), the probe (245,5) gives i = 1.
						int x  = rectsel.left+5;
						int y = rectsel.top+5;
						int i = -1;
						// The selection is cleared and redrawn before the command runs, so the
						// highlight goes away even when the command opens a dialog.
						rectsel = null;
						postInvalidate();
						if(Hittest(rect0, x, y))		
							i = 0;
						else if(Hittest(rect1, x, y))
							i = 1;
						else if(Hittest(rect2, x, y))
							i = 2;
						else if(Hittest(rect3, x, y))
							i = 3;	
						Do(i);
					}
					
					break;
			}
					
			// Returning true for every event keeps the rest of the gesture coming, including the
			// ACTION_UP that runs the command.
			return true;
		}	  	
		
	}
	/**
	 * Maps a tile index to its action: 0 top left shows the help text, 1 top right opens the
	 * settings, 2 bottom left connects to the saved host and 3 bottom right logs into the demo
	 * host; any other value does nothing.
	 */
	private void Do(int cmd)
	{
		switch (cmd)
		{		
		case 0:
			production(this);
			break;
		case 1:
			Setting();
			break;		
		case 2:
			Connect("即将连接到您的电脑，\n\n确实要连接吗？");
			break;
		case 3:			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("登录演示主机");			 
			// The message itself gives the user the demo password; the text is typed into an
			// EditText with 40-pixel side margins.
			build.setMessage("您即将登录到演示主机,该主机是演示会议系统的，限制了用户的操作。\n请输入密码：123456");
			
			LinearLayout layview = new LinearLayout(this);
			final EditText edit = new EditText(this);  
			LinearLayout.LayoutParams pams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
			pams.leftMargin=40;
			pams.rightMargin=40;
			edit.setLayoutParams(pams);
			layview.addView(edit);			
			build.setView(layview);
			
			build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					// The check uses endsWith, so any input that ends with the demo password is
					// accepted; any other input only shows an error toast.
					if(!edit.getText().toString().endsWith("123456"))
					{
						showmsg("密码不正确！");
					}
					else
					{
						Intent iner = new Intent(); 
				    	      // Login details reach QualarixActivity through its static fields,
				    	      // set before it starts.
				    	      QualarixActivity.__loginname = "";
				    	      QualarixActivity.__loginpassword = "123456";
				    	      QualarixActivity.__longinip = "demo@mail.example";				    	     
				    	      iner.setClass(Login.this, QualarixActivity.class);
				    	      startActivity(iner);
					}
				}						
			});
			 
			build.create().show();  
			break;
		}
	}
	/**
	 * 
	 * @param str 要提示的消息
	 */
	void showmsg(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();	
	}
	
	/**
	 * 显示关于窗口
	 */
	void showabout()
	{	
		AboutUs.showAbout(this);
	}
	/**
	 * 使用提示
	 * @param context
	 */
	void production(Context context)
	{	
		// Builds the help title and text, a blank line, then the about title and text, ending each
		// with a newline, and shows the result in one message window.
		String display = "";
		display = display + context.getString(R.string.help_title);
		display = display + "\n";
		display = display + context.getString(R.string.help_context);
		display = display + "\n";
		
		display = display + "\n";
		display = display + context.getString(R.string.about_title);
		display = display + "\n";
		display = display + context.getString(R.string.about_context);
		display = display + "\n";
		MyTextView.ShowMsg(this," 帮助文字",display);

	}
	
	/**
	 * The host address and password last used by Connect or saved by Setting; they are static so
	 * that the dialog click handlers and later calls see the same values.
	 */
	public static String ipstr="";
	public static String pwdstr="";
	void Connect(String msg)
	{
	
		// An empty stored address or password opens the settings dialog instead; the connect
		// dialog appears only when both are present.
		if("".equals(Glob.GetValue(this, "ipini")) || "".equals(Glob.GetValue(this, "pwdini")))
		{
			Setting();
		}
		else
		{
			// Copied into the statics here because the click handler below reads ipstr and pwdstr
			// when the button is pressed, not when the dialog is built.
			ipstr = Glob.GetValue(this, "ipini");
			pwdstr = Glob.GetValue(this, "pwdini");
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle("连接您的电脑");			 
			build.setMessage(msg);
			build.setPositiveButton("连接", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					Intent iner = new Intent(); 
			    	      QualarixActivity.__loginname = "";
			    	      QualarixActivity.__loginpassword = pwdstr;
			    	      QualarixActivity.__longinip = ipstr;
			    	     
			    	      iner.setClass(Login.this, QualarixActivity.class);
			    	      startActivity(iner);
				}						
			});
			build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
				}						
			});
			 
			build.create().show();  
		}
		
	}
	
	/**
	 * Stores the pair under the same keys that Connect and Setting read.
	 */
	void writeSetting(String ip,String pwd)
	{
		Glob.WriteValue(this, "ipini", ip);
		Glob.WriteValue(this, "pwdini", pwd);
	}
	/**
	 * 设置登录到手机PC 的设置
	 */
	void Setting()
	{
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("主机设置");			 
		build.setMessage("请在此设置您的主机标识(或IP地址)和密码。");
		
		View vi = LayoutInflater.from(this).inflate(R.layout.mobilepcset, null);
		final EditText txtip = (EditText)vi.findViewById(R.id.EditTextIP); 
		final EditText txtpwd = (EditText)vi.findViewById(R.id.EditTextPwd); 
		// The fields are first filled from the in-memory statics, which the checks below may
		// replace with the stored values.
		String ipstr=Login.ipstr;
		String pwd=Login.pwdstr;
		if(Glob.GetValue(this, "ipini") != "")
		{
			ipstr = Glob.GetValue(this, "ipini");
		}
		if(Glob.GetValue(this, "pwdini") != "")
		{
			pwd = Glob.GetValue(this, "pwdini");
		}
		txtip.setText(ipstr);
		txtpwd.setText(pwd);
		build.setView(vi);		
		// Save updates both the statics and the stored values, even when the fields are empty; an
		// empty field makes the next Connect open this dialog again.
		build.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				String ip = txtip.getText().toString();
				String pwd = txtpwd.getText().toString();				
				Login.ipstr = ip;
				Login.pwdstr = pwd;
				writeSetting(ip, pwd);				
			}						
		});
		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {					
				dialog.dismiss();
			}						
		});		 
		build.create().show();  
	}
}

/*
 * Shows a start screen split into four tappable quadrants and turns a tap into one of four
 * actions: a help text, a host settings dialog, a connect confirmation, or a demo-host login.
 * LoginView draws the quadrants and records which one was pressed, and on release it calls Do with
 * that quadrant's index. Settings and connect share the static ipstr and pwdstr along with the
 * stored values "ipini" and "pwdini". Both login paths pass their values to QualarixActivity
 * through its static fields before starting it.
 */
package com.qualarix.bb;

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
import com.qualarix.R;
import com.qualarix.UpdateManager;

//手机登陆主菜单
public class Login extends Activity   {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  //加载配置	
	  Glob.__longincontext=this;	
    setTitle("掌上爸爸 -- 手机上的亲子监管软件");
    // Each onCreate calls Add again, so a recreated activity registers these same labels another
    // time.
    QualarixViewMenus.Add("在线升级", R.drawable.update, 0);
    QualarixViewMenus.Add("屏幕设置", R.drawable.screenset, 3);
    QualarixViewMenus.Add("操作设置", R.drawable.operateset, 4);
    QualarixViewMenus.Add("色彩设置", R.drawable.colorset, 5);
    QualarixViewMenus.Add("多显示器", R.drawable.windows, 6);
    QualarixViewMenus.Add("我要讲话", R.drawable.record, 11);
    QualarixViewMenus.Add("帮助", R.drawable.menu_help, 8);
    QualarixViewMenus.Add("关于", R.drawable.menu_about, 9);
    QualarixViewMenus.Add("退出", R.drawable.exit, 10);
	  // The four-quadrant view is the whole content, and its rectangles are sized on its first
	  // draw.
	  setContentView(new LoginView(this));
    UpdateManager update =new UpdateManager();
    UpdateManager.mContext=this;
    update.checkUpdateInfo(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process instead of finishing the activity, so the super call below
		// runs only for other keys.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
		      System.exit(0);
		}
		return super.onKeyDown(keyCode, event);  
	}
	
	/**
	 * Maps a quadrant index from LoginView to an action: 0 (top-left) shows help, 1 (top-right)
	 * opens settings, 2 (bottom-left) connects, and 3 (bottom-right) logs in to the demo host. The
	 * -1 passed when no quadrant matched has no case, so nothing happens.
	 */
	private void Do(int cmd) 
	{		
		switch(cmd)
		{
		case 0: //帮助
			production(this);break;
		case 1://设置 
			Setting();break;
		case 2://连接
			Connect("即将连接到您的电脑，\n\n确实要连接吗？");break;
		case 3://演示主机
					 AlertDialog.Builder build=new AlertDialog.Builder(this);
					 build.setTitle("登录演示主机");				
				   build.setMessage("您即将登录到演示主机,该主机是演示会议系统的，限制了用户的操作。\n请输入密码：123456");
				   // The EditText sits inside a LinearLayout so that its 40-pixel side margins
				   // take effect inside the dialog.
				   final LinearLayout layview=new LinearLayout(this);
				   final EditText edit=new EditText(this);
				   LinearLayout.LayoutParams pams = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.FILL_PARENT,
			            LinearLayout.LayoutParams.FILL_PARENT);
				   pams.leftMargin = 40;
	         pams.rightMargin = 40;
	         edit.setLayoutParams(pams);
				   layview.addView(edit);
	 				 build.setView(layview);
					 build.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								// A wrong entry only shows a toast, and the standard positive
								// button closes the dialog in either case.
								if(!edit.getText().toString().endsWith("123456"))
								{
									showmsg("密码不正确！");
								}
								else
								{
									// This is the same static hand-off as in Connect, with an
									// empty login name and fixed demo values.
									Intent iner=new Intent();
									QualarixActivity.__loginname="";
									QualarixActivity.__loginpassword="123456";
									QualarixActivity.__longinip="demo-host@mail.example";
									iner.setClass(Login.this, QualarixActivity.class);
						      Login.this.startActivity(iner);
								}
							}							
						});
				 build.create().show();
				 break;
		}
	}
	void showmsg(String str)
	{
		 Toast.makeText(Login.this, str, Toast.LENGTH_LONG).show();
	}
	void showabout()
	{
        AboutUs.showAbout(this);
		
	}
	// 帮助信息
	void production(Context context){
		String display = "";
		display += context.getString(R.string.help_title);
		display += "\n";
		display += context.getString(R.string.help_context);
		display += "\n";
		display += "\n";
		display += context.getString(R.string.about_title);
		display += "\n";
		display += context.getString(R.string.about_context);
		display += "\n";
		MyTextView.ShowMsg(this, " 帮助文字", display);
	}
	/**
	 * Shared by Connect, which fills them from storage, and by Setting, which prefills its fields
	 * from them and overwrites them on save.
	 */
	public static String ipstr="";
	public static String pwdstr="";
	void Connect(String msg)	
	{
  	// Both stored values must be non-empty. If either is missing, the settings dialog opens
  	// instead and no connect dialog is shown, so the user must choose connect again after saving.
  	if (!"".equals(Glob.GetValue(this,"ipini")) && !"".equals(Glob.GetValue(this,"pwdini")))
  	{
  	  //读取IP端口密码
  	  ipstr=Glob.GetValue(this,"ipini");
  	  pwdstr=Glob.GetValue(this,"pwdini");
    }
  	else
  	{//没有 
  		Setting();
  		return;
  	}
				 AlertDialog.Builder build=new AlertDialog.Builder(this);
				 build.setTitle("连接您的电脑");
				 build.setMessage(msg);
				 // The listener reads the static fields when the button is clicked, not when the
				 // dialog is built.
				 build.setPositiveButton("连接", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							Intent iner=new Intent();
							QualarixActivity.__loginname="";
							// The login values reach QualarixActivity only through its static
							// fields, so they must be set before startActivity.
							QualarixActivity.__loginpassword=pwdstr;
							QualarixActivity.__longinip=ipstr;
							iner.setClass(Login.this, QualarixActivity.class);
				      Login.this.startActivity(iner);
						}
					});
				 build.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
  					
						}
					});
				 build.create().show();
	}
	
  /**
   * Persists both values under the same keys that Connect and Setting read back.
   */
  void writeSetting(String ip,String pwd)
  {
	  	Glob.WriteValue(this,"ipini", ip);
			Glob.WriteValue(this,"pwdini", pwd);
  }
	void Setting()
	{
				 AlertDialog.Builder build=new AlertDialog.Builder(this);
				 build.setTitle("主机设置");
				 build.setMessage("请在此设置您的主机标识(或IP地址)和密码。");
		       LayoutInflater flater=LayoutInflater.from(this);
			//将布局填充到特定的view中去	
			 View vi=flater.inflate(R.layout.mobilepcset, null);
			final  EditText txtip=(EditText)vi.findViewById(R.id.EditTextIP);
			 final EditText txtpwd=(EditText)vi.findViewById(R.id.EditTextPwd);
				// These locals shadow the static fields. They start from the values last held in
				// memory and are replaced by each stored value that is non-empty, so storage wins
				// when both exist.
				String ipstr=Login.ipstr;
	  	  String pwdstr=Login.pwdstr;
	  	  if (!"".equals(Glob.GetValue(this,"ipini"))) ipstr=Glob.GetValue(this,"ipini");
	  	  if (!"".equals(Glob.GetValue(this,"pwdini"))) pwdstr=Glob.GetValue(this,"pwdini");
	  	  txtip.setText(ipstr);
	  	  txtpwd.setText(pwdstr);
				build.setView(vi);
				 build.setPositiveButton("保存", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {		
							 final String ip=txtip.getText().toString();
				       final String pwd=txtpwd.getText().toString();
				       // Saving updates both memory and storage but does not start a connection.
				       Login.ipstr=ip;
				       Login.pwdstr=pwd;
				       writeSetting(ip,pwd);
						}
					});
				 build.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {						
								  dialog.dismiss();
						}
					});
				 build.create().show();	
	}
	
	/**
	 * Draws four equal quadrants, each with a centred picture, and tints the pressed one; touch
	 * handling reports the pressed quadrant to Do.
	 */
	public class LoginView extends View
	{
		Rect rect0,rect1,rect2,rect3,rectsel;
		public LoginView(Context context) {
      super(context);
       rect0=rect1=rect2=rect3=rectsel=null;  	
		}
    protected void onDraw(Canvas canvas)
    {
      super.onDraw(canvas);
      int _Width=this.getWidth();
    	int _Height=this.getHeight();
      //背景色
    	canvas.drawColor(Color.WHITE);
       
      //绘制区域
      if(rect0==null)
      {
      rect0=new Rect(0,0,_Width/2,_Height/2);
      }
      if(rect1==null)
      {
      rect1=new Rect(_Width/2,0,_Width,_Height/2);
      }
      if(rect2==null)
      {
      rect2=new Rect(0,_Height/2,_Width/2,_Height);
      }
      if(rect3==null)
      {
      rect3=new Rect(_Width/2,_Height/2,_Width,_Height);
      }

      //画横线与竖线
      int color=Color.parseColor("#888888");
    	int bottom=Color.parseColor("#ffffff");
      //竖线
      GradientDrawable mDrawable1 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                       new int[] {bottom, color});
      mDrawable1.setShape(GradientDrawable.RECTANGLE);
      mDrawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      // The vertical divider is a 15-pixel strip ending at the centre line, fading from white to
      // grey left to right. The horizontal one starts at the centre and extends 15 pixels down,
      // from grey to white.
      mDrawable1.setBounds(new Rect(_Width/2-15,0,_Width/2,_Height));
      mDrawable1.draw(canvas);
      //横线
      GradientDrawable mDrawable0 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
              new int[] {color,bottom});
      mDrawable0.setShape(GradientDrawable.RECTANGLE);
      mDrawable0.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      mDrawable0.setBounds(new Rect(0,_Height/2,_Width,_Height/2+15));
      mDrawable0.draw(canvas);
               
      //图片
      DrawImg(canvas, R.drawable.pc02, rect0);
      DrawImg(canvas, R.drawable.pc04, rect1);
      DrawImg(canvas, R.drawable.pc03, rect2);
      DrawImg(canvas, R.drawable.pc05, rect3);

      //选择
      int alpha=127;
      int r=255;
      int g=0;
      int b=0;
      // Half-transparent red (alpha 127 of 255) is drawn after the pictures, so the pressed
      // quadrant's picture stays visible under the tint.
      int intColor=Color.argb(alpha, r, g, b);
      Paint paint = new Paint();
      paint.setColor(intColor);
      if(rectsel!=null)
      {
      canvas.drawRect(rectsel, paint);
      }
      
    }
    
    private void DrawImg(Canvas canvas,int resid,Rect rect)
    {
    	// The bitmap is decoded again on every draw.
    	Bitmap bmp=BitmapFactory.decodeResource(getResources(), resid);
      DrawImg(canvas, bmp, rect);
    }	    
    private void DrawImg(Canvas canvas,Bitmap bmp,Rect rect)
    {  	
      int w=bmp.getWidth();
      int h=bmp.getHeight();
      // Centres the bitmap without scaling it. A 200-pixel-wide bitmap in a 360-wide rect whose
      // left is 360 gets l = 80 + 360 = 440. A bitmap larger than its rect gets a negative offset
      // and spills past it.
      int l=(rect.width()-w)/2+rect.left;
      int t=(rect.height()-h)/2+rect.top;
      canvas.drawBitmap(bmp, new Rect(0,0,w,h), new Rect(l,t,l+w,t+h), null);
    }
    
    boolean Hittest(Rect rect,float x,float y)	    
    {
    	// The strict comparisons exclude edges, so a touch exactly on a border, such as x =
    	// width/2, matches no quadrant.
    	return rect!=null && x>rect.left && x<rect.right &&  y>rect.top && y<rect.bottom;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
     float __x = event.getX();
     float __y = event.getY();
     int action=event.getAction();
  	  switch (action) {
 			 	case  MotionEvent.ACTION_DOWN :
 			 		  // A press picks the quadrant under the finger, or clears the selection if
 			 		  // there is none; the redraw shows or removes the tint.
 			 		  if(Hittest(rect0, __x, __y))
 			 		  {
 			 		  	rectsel=rect0;
 			 		  }
 			 		  else if(Hittest(rect1, __x, __y))
			 		  {
			 		  	rectsel=rect1;
			 		  }
 			 		  else if(Hittest(rect2, __x, __y))
			 		  {
			 		  	rectsel=rect2;
			 		  }
 			 		  else if(Hittest(rect3, __x, __y))
			 		  {
			 		  	rectsel=rect3;
			 		  }
 			 		  else
 			 		  {
 			 		    rectsel=null;
 			 		  }
 			 		  this.postInvalidate();
 			 		break;
 				case   MotionEvent.ACTION_MOVE :
           break ;
 			 	case   MotionEvent.ACTION_UP :
 			 		// On release, the action goes to the quadrant pressed on down, wherever the
 			 		// finger lifts. Its index comes from hit-testing a point 5 pixels inside that
 			 		// rect's top-left corner, for example (365,645) for rect3 at (360,640), which
 			 		// lies only in rect3.
 			 		int sel=-1;
 			 		if(rectsel!=null)
 			 		{
 			 			int x=rectsel.left+5;
 			 			int y=rectsel.top+5;
 			 			rectsel=null;
 			 			this.postInvalidate();
	 			 		  if(Hittest(rect0, x, y))
	 			 		  {
	 			 		  	sel=0;
	 			 		  }
	 			 		  else if(Hittest(rect1, x, y))
				 		  {
				 		  	sel=1;
				 		  }
	 			 		  else if(Hittest(rect2, x, y))
				 		  {
				 		  	sel=2;
				 		  }
	 			 		  else if(Hittest(rect3, x, y))
				 		  {
				 		  	sel=3;
				 		  }
	 			 		  Do(sel);
 			 		}
 			 		break;
  	  }
       // Returning true for every event keeps the view receiving the move and up events that
       // follow a down.
       return true ;
    }
	}
}

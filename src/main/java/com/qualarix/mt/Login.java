/*
 * Shows a white screen split into four image quadrants and turns a tap on one of them into a
 * command. A press highlights the quadrant under the finger. On release, LoginView maps that
 * quadrant back to an index from 0 to 3 and passes it to Do. Do then shows the product text, opens
 * workpicture, or asks for confirmation before starting QualarixActivity with connection extras.
 * onCreate also sets the default menus, stores this activity in Glob and runs an update check.
 */
package com.qualarix.mt;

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
import android.media.AudioRecord;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.qualarix.AboutUs;
import com.qualarix.Glob;
import com.qualarix.QualarixActivity;
import com.qualarix.QualarixViewMenus;
import com.qualarix.MyTextView;
import com.qualarix.R;
import com.qualarix.UpdateManager;

public class Login extends Activity {
	AudioRecord mAudioRecorder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("远程平板会议系统(演示版)");
		QualarixViewMenus.putDefMenus();
		Glob.__longincontext = this; 
		Glob.__showbuymsg=false;
		setContentView(new LoginView(this));
		UpdateManager update=new UpdateManager();
		// The static context is assigned before checkUpdateInfo is called, so the check runs with
		// this activity as its context.
		UpdateManager.mContext = this;
		update.checkUpdateInfo(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process with System.exit(0) instead of finishing only this activity,
		// so the return below is reached only for other keys.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){ 
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Indices 0 to 3 match rect0 to rect3 of LoginView. The -1 that onTouchEvent passes when no
	 * quadrant matches falls through the switch and does nothing.
	 */
	private void Do(int cmd) {
		switch (cmd){
		case 0:
			production();
			break;
		case 1:
			workPicture();
			break;
		case 2:
			Test("即将连接到上海的演示主机，您是以普通入会者身份加入的，不能对会议主机进行操作.\n\n确实要连接吗？");
			break;
		case 3:
			Test("即将连接到南京的演示主机，您是以普通入会者身份加入的，不能对会议主机进行操作.\n\n确实要连接吗？");
			break;
		}
	}

	void showabout(){
		AboutUs.showAbout(this);
	}

	void production(){
		String str="";
		str+="   http://www.vendor.example\n\n";
		str+="   远程平板会议系统是一款基于平板电脑的远程会议软件，核心功能是：主持会议的PC电脑对参入会议的平板电脑进行实时屏幕广播和实时语音广播，辅助功能有：共享主持人召开会议的实时视频、会议文件的共享、在线表决、消息交流等； \n ";
		str+="   会议主持人操作电脑的画面，包括操作鼠标的过程都可以实时传递给入会者；会议主持人可以一边演讲ppt，一边通过摄像头实时直播图像信息、实时直播语音；主持人可以将文件共享给入会者，入会者可以通过平板电脑下载文件；会议主持人可以发起表决（例如从张三、李四、王五三人中选择一人担任组长），入会者收到表决请求后，可以进行在线表决，表决结果可以同步直播给入会者； \n ";
		str+="   会议主持人可以授权入会的平板电脑来操作主持会议的PC机，从而达到互动的效果； \n ";
		str+="   本系统支持跨地域召开会议（例如南京公司召开的会议，在北京出差的人可以参入，北京总部可以召集南京、上海、武汉、沈阳等地的分公司召开会议），主持会议的PC电脑和参入会议的平板电脑，都不必工作在公网环境中，普通办公环境下的局域网即可，本产品提供有互联网穿越服务器，辅助处于不同局域网环境中的设备互联互通，只要能上网，就能参入会议；平板电脑是通过wifi接入的，无论是单位内部的wifi还是异地宾馆的wifi，能上网就能参入会议，当然3g手机也可以接入； \n ";
		str+="   本产品能适应恶劣的网络环境，用户可以通过缩小屏幕、降低色彩等手段降低数据的传输量，从而确保语音传输的稳定性； \n ";
		str+="   如果实在不方便使用平板电脑，例如走在大街上、或是在商场，也可以用手机来参入会议。 \n\n ";
		str+="   http://www.vendor.example";
		MyTextView.ShowMsg(this, " 产品介绍" , str);
	}

	void Test(String msg){
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("连接会议演示主机");
		build.setMessage(msg);
		// The connection details reach QualarixActivity in a Bundle under the key "bd". Cancel
		// only closes the dialog.
		build.setPositiveButton("连接", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				Intent iner=new Intent();
				iner.setClass(Login.this, QualarixActivity.class);
				Bundle bd=new Bundle();
				bd.putString("IP", "demo@mail.example");
				bd.putString("User", "");
				bd.putString("PassWord", "PASSWORD_PLACEHOLDER");
				iner.putExtra("bd", bd);
				Login.this.startActivity(iner);
			}
		});
		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		build.create().show();
	}

	void workPicture(){
		Intent iner=new Intent();
		iner.setClass(this, workpicture.class);
		startActivity(iner);
	}

	public class LoginView extends View {
		/**
		 * The quadrants are built lazily on the first onDraw from the view size and are not
		 * rebuilt later. Until that first draw they are null, so Hittest reports no hit.
		 */
		Rect rect0=null;
		Rect rect1=null;
		Rect rect2=null;
		Rect rect3=null;
		/**
		 * The quadrant currently pressed. It is set on ACTION_DOWN, cleared on ACTION_UP, and
		 * drawn as an overlay while it is non-null.
		 */
		Rect rectsel=null;
		public LoginView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) { super.onDraw(canvas);
		int _Width = this.getWidth();
		int _Height = this.getHeight();
		canvas.drawColor(Color.WHITE);
		if (rect0==null) {
			// For an 800x1280 view, rect0 becomes (0,0,400,640) and rect3 becomes
			// (400,640,800,1280).
			rect0 = new Rect(0, 0, (_Width / 2), (_Height / 2));
		}
		if (rect1==null) {
			rect1 = new Rect((_Width / 2), 0, _Width, (_Height / 2));
		}
		if (rect2==null) {
			rect2 = new Rect(0, (_Height / 2), (_Width / 2), _Height);
		}
		if (rect3==null) {
			rect3 = new Rect((_Width / 2),(_Height / 2), _Width, _Height);
		}
		int colGray=Color.parseColor("#888888");
		int colWhite=Color.parseColor("#ffffff");
		GradientDrawable mDrawable1 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {    
				colWhite, colGray});
		mDrawable1.setShape(GradientDrawable.RECTANGLE);  
		mDrawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT);  
		// This 15-pixel strip, shading from white to gray, sits just left of the vertical midline.
		// The next strip sits just below the horizontal midline, shading from gray to white.
		mDrawable1.setBounds(new Rect((_Width/2)-15, 0, (_Width/2), _Height));
		mDrawable1.draw(canvas);
		GradientDrawable mDrawable0 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {    
				colGray,colWhite });
		mDrawable0.setShape(GradientDrawable.RECTANGLE);  
		mDrawable0.setGradientType(GradientDrawable.LINEAR_GRADIENT);  
		mDrawable0.setBounds(new Rect(0, (_Height/2),_Width , (_Height/2)+15));
		mDrawable0.draw(canvas);
		DrawImg(canvas,R.drawable.mt003, rect0);
		DrawImg(canvas,R.drawable.mt002, rect1);
		DrawImg(canvas,R.drawable.mt001, rect2);
		DrawImg(canvas,R.drawable.mt004, rect3);
		// Alpha 127 gives a half-transparent red. It is drawn last, so it tints the selected
		// quadrant's image.
		int intColor=Color.argb(127, 255, 0, 0);
		Paint paint=new Paint();
		paint.setColor(intColor);
		if (rectsel!=null) {
			canvas.drawRect(rectsel, paint);
		}
		}
		private void DrawImg(Canvas canvas, int resid, Rect rect){
			// The resource is decoded again on every onDraw call.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
			DrawImg(canvas, bmp, rect);
		}
		private void DrawImg(Canvas canvas, Bitmap bmp, Rect rect){
			int w=bmp.getWidth();
			int h=bmp.getHeight();
			// This centres the bitmap in the rect. With a rect 400 wide and a bitmap 300 wide, l =
			// 50 + rect.left. A bitmap larger than the rect gets a negative offset and spills past
			// its edges.
			int l = (rect.width() - w)/2 + rect.left ;
			int t = (rect.height() - h)/2 + rect.top ;
			canvas.drawBitmap(bmp, new Rect(0, 0, w ,h), new Rect(l,t,l+w,t+ h), null);
		}
		boolean Hittest(Rect rect,float x,float y){
			if (rect==null) {
				return false;
			}
			// The comparisons are strict, so a touch exactly on a quadrant edge, such as x ==
			// width/2, hits no rect and clears the selection.
			return ( x>rect.left&&x<rect.right&&y>rect.top&&y<rect.bottom);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float __x =event.getX();
			float __y =event.getY();
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (Hittest(rect0,__x,__y)) {
					rectsel=rect0;
				}
				else if(Hittest(rect1,__x,__y)){
					rectsel=rect1;
				}
				else if(Hittest(rect2,__x,__y)){
					rectsel=rect2;
				}
				else if(Hittest(rect3,__x,__y)){
					rectsel=rect3;
				}
				else{
					rectsel=null;
				}
				postInvalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (rectsel!=null) {
					// map the highlighted quadrant back to its command index
					int _x=rectsel.left+5;
					int _y=rectsel.top+5;
					rectsel=null;
					postInvalidate();
					int sel=-1;
					if (Hittest(rect0,_x,_y)) {
						sel=0;
					}
					else if(Hittest(rect1,_x,_y)){
						sel=1;
					}
					else if(Hittest(rect2,_x,_y)){
						sel=2;
					}
					else if(Hittest(rect3,_x,_y)){
						sel=3;
					}
					Do(sel);
				}
				break;
			}
			// Returning true for every action keeps the MOVE and UP events of a gesture coming to
			// this view after its DOWN.
			return true;
		}
	}
}

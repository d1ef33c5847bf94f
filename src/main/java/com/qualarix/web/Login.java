/*
 * Implements the start screen, drawn as a two-by-two grid of image tiles, where a tap on a tile
 * opens help text, host settings, a connect prompt or a demo-host login. The inner LoginView
 * highlights the tile under a touch-down and, on touch-up, passes that tile's index to Do, which
 * picks the dialog or activity. Host address and password are stored through Glob under the keys
 * "ipini" and "pwdini" and mirrored in the statics ipstr and pwdstr. Before each activity is
 * started, its static fields are filled, because that activity reads its connection values from
 * them.
 */
package com.qualarix.web;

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
import android.view.ViewGroup;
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
import com.qualarix.WebPicActivity;
import com.qualarix.WebPicView;

public class Login extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Glob.__longincontext = this;
		setTitle("掌上PC -- 电脑遥控器");
		QualarixViewMenus.Add("在线升级", R.drawable.update, 0);
		QualarixViewMenus.Add("屏幕设置", R.drawable.screenset, 3);
		QualarixViewMenus.Add("操作设置", R.drawable.operateset, 4);
		QualarixViewMenus.Add("色彩设置", R.drawable.colorset, 5);
		QualarixViewMenus.Add("帮助", R.drawable.menu_help, 8);
		QualarixViewMenus.Add("关于", R.drawable.menu_about, 9);
		QualarixViewMenus.Add("退出", R.drawable.exit, 10);
		setContentView(new LoginView(this));

		// UpdateManager.mContext is static, so it is assigned before checkUpdateInfo runs on the
		// new instance.
		UpdateManager updateManager = new UpdateManager();
		UpdateManager.mContext = this;
		updateManager.checkUpdateInfo(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends the whole process instead of finishing this activity, so the super
		// call below runs only for other keys.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.exit(0);// 直接结束掉整个程序
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tile indices are 0 for top-left (help), 1 for top-right (settings), 2 for bottom-left
	 * (connect) and 3 for bottom-right (demo host); -1, sent when no tile matched, reaches default
	 * and does nothing.
	 */
	private void Do(int cmd) {
		switch (cmd) {
		case 0:
			production(this);
			break;
		case 1:
			Setting();
			break;
		case 2:
			Connect("即将连接到您的电脑，\n\n确实要连接吗？");
			break;
		case 3: {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("登录演示主机");
			dlg
					.setMessage("您即将登录到演示主机,该主机是演示会议系统的，限制了用户的操作。\n请输入密码：123456");
			// The EditText sits inside a LinearLayout so that its 40 px left and right margins
			// take effect within the dialog.
			LinearLayout layview = new LinearLayout(this);
			final EditText edit = new EditText(this);
			LinearLayout.LayoutParams pams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			pams.leftMargin = 40;
			pams.rightMargin = 40;
			edit.setLayoutParams(pams);
			layview.addView(edit);
			dlg.setView(layview);
			dlg.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String txt = edit.getText().toString();
							// The entered text is accepted when it ends with "123456", so extra
							// leading characters still pass.
							if (!txt.endsWith("123456")) {
								showmsg("密码不正确！");
								return;
							}

							// The login fields are statics read by QualarixActivity and must be
							// set before it starts.
							Intent iner = new Intent();
							QualarixActivity.__loginname = "";
							QualarixActivity.__loginpassword = "123456";
							QualarixActivity.__longinip = "demo@mail.example";
							iner.setClass(Login.this,
									QualarixActivity.class);
							startActivity(iner);
						}
					});

			dlg.create().show();
		}
			break;
		default:
			break;
		}
	}

	void showmsg(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.show();
	}

	void showabout() {
		AboutUs.showAbout(this);
	}

	/**
	 * Builds the text as help title, help body, a blank line, about title and about body, each
	 * followed by a newline, and shows it in one message box.
	 */
	void production(Context v) {
		String strDescp = "";
		strDescp = strDescp + v.getString(R.string.help_title);
		strDescp = strDescp + "\n";
		strDescp = strDescp + v.getString(R.string.help_context);
		strDescp = strDescp + "\n";

		strDescp = strDescp + "\n";
		strDescp = strDescp + v.getString(R.string.about_title);
		strDescp = strDescp + "\n";

		strDescp = strDescp + v.getString(R.string.about_context);
		strDescp = strDescp + "\n";
		MyTextView.ShowMsg(this, " 帮助文字", strDescp);
	}

	/**
	 * Hold the last host address and password that were loaded or saved, and are shared by
	 * Connect, Setting and their click handlers.
	 */
	public static String ipstr = "";
	public static String pwdstr = "";

	void Connect(String msg) {

		// If either stored value is empty, the settings dialog opens instead of the connect
		// prompt, so a first run always asks for the host details.
		if ("".equals(Glob.GetValue(this, "ipini"))
				|| "".equals(Glob.GetValue(this, "pwdini"))) {
			Setting();
			return;
		}
		ipstr = Glob.GetValue(this, "ipini");
		pwdstr = Glob.GetValue(this, "pwdini");

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("连接您的电脑");
		dlg.setMessage(msg);
		dlg.setPositiveButton("连接", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent iner = new Intent();
				// The WebPicView statics are filled at click time, just before WebPicActivity
				// starts.
				WebPicView.__ip = ipstr;
				WebPicView.__pass = pwdstr;

				iner.setClass(Login.this, WebPicActivity.class);
				startActivity(iner);
			}
		});

		// The cancel handler is empty because AlertDialog already dismisses itself when any of its
		// buttons is clicked.
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlg.create().show();
	}

	void writeSetting(String ip, String pwd) {
		Glob.WriteValue(this, "ipini", ip);
		Glob.WriteValue(this, "pwdini", pwd);
	}

	/**
	 * Fields are prefilled from the statics, then from the stored values. Saving writes both
	 * fields to the statics and to storage without validation, so an empty field sends the next
	 * Connect back here.
	 */
	void Setting() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("主机设置");
		dlg.setMessage("请在此设置您的IP地址和密码。");

		View vi = LayoutInflater.from(this).inflate(R.layout.mobilepcset, null);
		final EditText txtip = (EditText) vi.findViewById(R.id.EditTextIP);
		final EditText txtpwd = (EditText) vi.findViewById(R.id.EditTextPwd);
		String defip = "";
		String defpwd = pwdstr;
		defip = ipstr;

		if (Glob.GetValue(this, "ipini") != "") {
			defip = Glob.GetValue(this, "ipini");
		}
		if (Glob.GetValue(this, "pwdini") != "") {
			defpwd = Glob.GetValue(this, "pwdini");
		}

		txtip.setText(defip);
		txtpwd.setText(defpwd);

		dlg.setView(vi);

		dlg.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final String ip = txtip.getText().toString();
				final String pwd = txtpwd.getText().toString();
				ipstr = ip;
				pwdstr = pwd;
				writeSetting(ip, pwd);
			}
		});
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		dlg.create().show();
	}

	public class LoginView extends View {
		public LoginView(Context context) {
			super(context);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int _Width = getWidth();
			int _Height = getHeight();
			canvas.drawColor(Color.WHITE);
			// The quadrants are built once, from the view size at the first draw, and stay as they
			// are after later size changes; for a 480x800 view rect0 is (0,0,240,400) and rect3 is
			// (240,400,480,800).
			if (rect0 == null)
				rect0 = new Rect(0, 0, _Width / 2, _Height / 2);
			if (rect1 == null)
				rect1 = new Rect(_Width / 2, 0, _Width, _Height / 2);
			if (rect2 == null)
				rect2 = new Rect(0, _Height / 2, _Width / 2, _Height);
			if (rect3 == null)
				rect3 = new Rect(_Width / 2, _Height / 2, _Width, _Height);

			// 灰色的分割线
			int sepc = Color.parseColor("#888888");
			int leftc = Color.parseColor("#ffffff");
			// A 15 px strip just left of the vertical centre line fades from white to gray; the
			// second drawable below draws a 15 px strip under the horizontal centre line, fading
			// from gray to white.
			GradientDrawable mDrawable1 = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
							leftc,
							sepc });

			mDrawable1.setShape(GradientDrawable.RECTANGLE);
			mDrawable1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			mDrawable1
					.setBounds(new Rect(_Width / 2 - 15, 0, _Width / 2, _Height));
			mDrawable1.draw(canvas);

			GradientDrawable mDrawable0 = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							sepc,
							leftc });
			mDrawable0.setShape(GradientDrawable.RECTANGLE);
			mDrawable0.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			mDrawable0.setBounds(new Rect(0, _Height / 2, _Width, _Height / 2 + 15));
			mDrawable0.draw(canvas);

			// Each draw decodes all four bitmaps from resources again.
			DrawImg(canvas, R.drawable.pc02, rect0);// 帮助
			DrawImg(canvas, R.drawable.pc04, rect1);// 主机设置
			DrawImg(canvas, R.drawable.pc03, rect2);// 连接到您的电脑
			DrawImg(canvas, R.drawable.pc05, rect3);// 体验主机

			// An alpha of 0x7f gives a roughly half-transparent red overlay, drawn only over the
			// tile that is currently pressed.
			int bgcolor2 = 0x7f;
			int alpha = bgcolor2;// 透明度
			int red = 0xFF;// 红
			int green = 0;// 绿
			int blue = 0;// 蓝
			int color = Color.argb(alpha, red, green, blue);// 透明度颜色
			Paint paint = new Paint();
			paint.setColor(color);
			if (rectsel != null)
				canvas.drawRect(rectsel, paint);
		}

		private void DrawImg(Canvas canvas, int resid, Rect rect) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					resid);
			DrawImg(canvas, bmp, rect);
		}

		/**
		 * Centres the bitmap at its own size without scaling: for a 240 px wide rect and a 200 px
		 * bitmap, l = rect.left + 20. A bitmap larger than the rect gives l < rect.left and spills
		 * over its edges.
		 */
		private void DrawImg(Canvas canvas, Bitmap bmp, Rect rect) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int l = (rect.width() - w) / 2 + rect.left;
			int t = (rect.height() - h) / 2 + rect.top;
			canvas.drawBitmap(bmp, new Rect(0, 0, w, h), new Rect(l, t, l + w,
					t + h), null);
		}

		Rect rect0 = null;
		Rect rect1 = null;
		Rect rect2 = null;
		Rect rect3 = null;
		Rect rectsel = null;

		/**
		 * The comparisons are strict, so a point lying exactly on a border, such as x = 240 in a
		 * 480 px wide view, hits no tile.
		 */
		boolean Hittest(Rect rect, float x, float y) {
			return rect != null && x > rect.left && x < rect.right
					&& y > rect.top && y < rect.bottom;
		}

		/**
		 * Returning true for every event keeps the gesture with this view, so the ACTION_UP after
		 * a down is delivered here.
		 */
		public boolean onTouchEvent(MotionEvent event) {

			float __x = event.getX();
			float __y = event.getY();

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (Hittest(rect0, __x, __y))
					rectsel = rect0;
				else if (Hittest(rect1, __x, __y))
					rectsel = rect1;
				else if (Hittest(rect2, __x, __y))
					rectsel = rect2;
				else if (Hittest(rect3, __x, __y))
					rectsel = rect3;
				else
					rectsel = null;

				postInvalidate();
			}
				break;

			// The tile is identified by a point 5 px inside the corner of the highlighted rect,
			// not by where the finger lifts, so a press that drags off its tile still opens it.
			// The highlight is cleared and a redraw requested before Do runs, and a touch-down
			// that hit no tile leaves rectsel null, so Do is not called.
			case MotionEvent.ACTION_UP: {

				int sel = -1;

				if (rectsel != null) {
					int x = rectsel.left + 5;
					int y = rectsel.top + 5;
					rectsel = null;
					postInvalidate();
					if (Hittest(rect0, x, y))
						sel = 0;
					else if (Hittest(rect1, x, y))
						sel = 1;
					else if (Hittest(rect2, x, y))
						sel = 2;
					else if (Hittest(rect3, x, y))
						sel = 3;

					Do(sel);
				}
			}
				break;

			default:
				break;
			}
			return true;
		}
	}
}

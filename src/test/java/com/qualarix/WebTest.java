/*
 * Robolectric tests that drive the web login screen into WebPicActivity against a host started
 * through Hosts, then check drawn frames, status messages, mouse actions the host logs,
 * menu-driven settings and the frame decoder. connect saves the host, confirms the connect tile
 * and hands the started intent to open, which fills the act and view fields that frameAt, waitMsg,
 * menu and the touch helpers act on, so one of them must run first. UdpHelper and WebPicView keep
 * static state, which end resets after each test and between connections within a test. The last
 * two tests call WebPicView directly, with no host.
 */
package com.qualarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.qualarix.web.Login;

/** The web variant: web.Login's tile 2 → WebPicActivity over HTTP, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTest {
	/**
	 * Replaced by each connect or open; only the newest activity and view are kept.
	 */
	Login login;
	WebPicActivity act;
	WebPicView view;

	@After
	@SuppressWarnings("removal")
	public void end() {
		// Raises the exit flag, then polls every thread's stack until no fillscreen frame is left,
		// so no fetch from this connection runs into the next.
		UdpHelper.IsExitApp = true;
		Hosts.until("frame threads to end", 10, () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(s -> Arrays.stream(s).anyMatch(e -> e.getMethodName().equals("fillscreen"))));
		// These flags are static and would otherwise carry into the next test.
		WebPicView.IsConnected = false;
		UdpHelper.__viewonly = false;
		System.setSecurityManager(null); // undoes Hosts.trapExit
	}

	/** Saves the host through 主机设置 (tile 1), taps 连接您的电脑 (tile 2), confirms, opens the view. */
	void connect(String ip, String pwd) {
		// setup runs the activity through create, start and resume.
		login = Robolectric.buildActivity(Login.class).setup().get();
		Hosts.tile(login, 1);
		// The settings tile opens a dialog; ShadowAlertDialog hands back the latest one shown.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.EditTextIP)).setText(ip);
		((EditText) d.findViewById(R.id.EditTextPwd)).setText(pwd);
		click(d, DialogInterface.BUTTON_POSITIVE);
		Hosts.tile(login, 2);
		// The connect tile asks for confirmation; accepting it starts the activity whose intent
		// open then takes from the login's queue.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		open(shadowOf(login).getNextStartedActivity());
	}

	void open(Intent intent) {
		act = Robolectric.buildActivity(WebPicActivity.class, intent).setup().get();
		// The view is read from a static that holds the most recent one, so it must be read
		// straight after setup.
		view = WebPicView.__view;
	}

	/** Waits until the drawn frame covers exactly the given part of the 800×480 screen. */
	void frameAt(Rect r) {
		// Checks the centre and a point 3 px inside the bottom-right corner are not black, and
		// points 2 px outside the left and top edges are black unless that edge is 0. For
		// (80,0,720,480) that tests (400,240) and (717,477) as drawn, (78,240) as black, and skips
		// the top.
		Hosts.until("frame at " + r, 30, () -> {
			Bitmap b = draw(view);
			return b.getPixel(r.centerX(), r.centerY()) != Color.BLACK && b.getPixel(r.right - 3, r.bottom - 3) != Color.BLACK
					&& (r.left == 0 || b.getPixel(r.left - 2, r.centerY()) == Color.BLACK)
					&& (r.top == 0 || b.getPixel(r.centerX(), r.top - 2) == Color.BLACK);
		});
	}

	/** Waits until the view's status text (drawn while not connected) is this. */
	void waitMsg(String text) throws Exception {
		// msg is private, so it is read by reflection.
		java.lang.reflect.Field msg = WebPicView.class.getDeclaredField("msg");
		msg.setAccessible(true);
		Hosts.until(text, 30, () -> {
			try {
				return msg.get(view).equals(text);
			} catch (IllegalAccessException e) {
				// The lambda cannot throw a checked exception, so the failure is rethrown as an
				// assertion.
				throw new AssertionError(e);
			}
		});
	}

	/** Opens the grid menu and taps the item with this caption; returns the dialog it opened. */
	AlertDialog menu(String caption) {
		act.openOptionsMenu(); // the menu key
		idle(0);
		// The index in QualarixViewMenus.Instance is used as the grid position, so both must list
		// items in the same order.
		int pos = 0;
		while (!QualarixViewMenus.Instance.get(pos).caption.equals(caption))
			pos++;
		((GridView) dialog().findViewById(R.id.gridview)).performItemClick(null, pos, pos);
		// Once the item's work has run, the latest dialog is the one it opened.
		idle(0);
		return dialog();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the tasks the click posted to the main looper, so its effects are visible on
		// return.
		idle(0);
	}

	static void idle(long ms) {
		// Advances the paused main-looper clock by ms and runs whatever falls due; 0 runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Bitmap draw(View v) {
		// 800×480 matches the w800dp-h480dp qualifiers at mdpi, one pixel per dp.
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and event times are equal and metaState is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	@Test
	public void savedHostShowsFramesAndFailuresSayCheckPassword() throws Exception {
		// A 1366×768 host in an 800-wide view gives 800×768/1366 ≈ 449 rows, centred at
		// (480−449)/2 = 15, so the frame spans 15 to 464.
		Hosts.start("--size", "1366,768");
		connect("127.0.0.1", "123456");
		Hosts.logged("64 tiles 800x449 c=3", 10); // kept in ratio, as wide as the view
		// Marks where in the host log the later check begins.
		int lines = Hosts.host.log.size();
		Hosts.sleep(3000); // frames go on; none at another size
		frameAt(new Rect(0, 15, 800, 464));
		assertTrue(Hosts.host.log.subList(lines, Hosts.host.log.size()).stream().noneMatch(l -> l.contains("tiles") && !l.contains("tiles 800x449")));
		// Ends the first connection so the next connect starts with no fetch thread running.
		end();

		connect("127.0.0.1", "654321");
		waitMsg("连接失败，请检查密码是否正确!");
		Hosts.logged("web connect refused", 5);
		// With the host stopped, even the right password must end in the same message.
		Hosts.host.stop();
		connect("127.0.0.1", "123456");
		waitMsg("连接失败，请检查密码是否正确!");
		assertFalse(WebPicView.IsConnected);

		Hosts.start("--password", "p&w 1"); // reaches the host as typed
		connect("127.0.0.1", "p&w 1");
		Hosts.logged("web connect -> web", 10);
	}

	@Test
	public void accountGoesThroughTheRelayAtTheNetipSetting() throws Exception {
		Hosts.start("--account", "demo@mail.example:p&w 1");
		Glob.WriteValue(RuntimeEnvironment.getApplication(), "netip", "127.0.0.1"); // as the update check does
		connect("demo@mail.example", "p&w 1");
		// A 640×480 frame in the 800×480 view sits at (800−640)/2 = 80 to 720.
		frameAt(new Rect(80, 0, 720, 480));
		Hosts.logged("relay web connect HOST-PC", 5);
		end();

		// An unknown account must be turned down by the relay.
		connect("nobody@mail.example", "123456");
		waitMsg("根据您的用户名和密码未找到远程主机!");
		Hosts.logged("relay web mycomputer nobody@mail.example refused", 5);
	}

	@Test
	public void mouseGoesOverHttp() {
		Hosts.start();
		connect("127.0.0.1", "123456");
		frameAt(new Rect(80, 0, 720, 480));
		touch(view, MotionEvent.ACTION_DOWN, 100, 100); // touchpad: the cursor follows the drag
		touch(view, MotionEvent.ACTION_MOVE, 300, 200);
		touch(view, MotionEvent.ACTION_UP, 300, 200);
		// The drag leaves the cursor at 199,99; in this mode the later taps click there, not where
		// tapped.
		Hosts.logged("mousemove 199,99", 1);
		tap(view, 500, 300);
		Hosts.logged("leftmouseclick 199,99", 1);
		// A second tap soon after the first is logged as a double click.
		idle(100);
		tap(view, 500, 300);
		Hosts.logged("leftmousedbclick 199,99", 1);

		AlertDialog d = menu("操作设置");
		d.findViewById(R.id.checkbox1opreate).performClick(); // 长按为右键菜单
		click(d, DialogInterface.BUTTON_POSITIVE);
		touch(view, MotionEvent.ACTION_DOWN, 500, 300);
		// With long press as right click, holding the finger 1000 ms sends a right click at the
		// cursor.
		idle(1000);
		touch(view, MotionEvent.ACTION_UP, 500, 300);
		Hosts.logged("rightmouseclick 199,99", 1);

		d = menu("操作设置");
		d.findViewById(R.id.radiobtn2opearate).performClick(); // 手机方式: click where tapped
		click(d, DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		// (400,240) is (320,240) inside the frame starting at x=80; scaled from 640×480 to
		// 1024×768 that is 512,384.
		tap(view, 400, 240);
		Hosts.logged("leftmouseclick 512,384", 1);

		d = menu("操作设置");
		d.findViewById(R.id.CheckBoxNOOperate).performClick(); // 只看不操作
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Only log lines added after this mark are checked.
		int lines = Hosts.host.log.size();
		idle(1000);
		tap(view, 200, 200);
		touch(view, MotionEvent.ACTION_DOWN, 300, 300);
		touch(view, MotionEvent.ACTION_MOVE, 500, 400);
		idle(1000);
		touch(view, MotionEvent.ACTION_UP, 500, 400); // a mouse action is sent before the touch returns
		// The host appends to its log from another thread, so the list is locked while it is read.
		synchronized (Hosts.host.log) {
			assertTrue(Hosts.host.log.subList(lines, Hosts.host.log.size()).stream().noneMatch(l -> l.contains("mouse")));
		}
	}

	@Test
	public void screenSettingsReopenTheViewAtTheChosenSize() {
		Hosts.start();
		connect("127.0.0.1", "123456");
		frameAt(new Rect(80, 0, 720, 480));
		// Keeps the text after the last space, the id the first connection logged.
		String first = Hosts.logged("web connect -> web ", 1).replaceAll(".* ", "");

		AlertDialog d = menu("屏幕设置");
		d.findViewById(R.id.radiobtn1screen).performClick(); // 指定大小, keep ratio stays ticked
		((EditText) d.findViewById(R.id.txtviewWidth)).setText("400");
		((EditText) d.findViewById(R.id.txtviewHeight)).setText(""); // the screen's height
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Applying screen settings finishes this activity; a new one is started with the chosen
		// size.
		assertTrue(act.isFinishing());
		open(shadowOf(login).getNextStartedActivity());
		// Width 400 with ratio kept gives 400×300, centred at (800−400)/2 = 200 and (480−300)/2 =
		// 90.
		frameAt(new Rect(200, 90, 600, 390)); // 400×300, centred
		Hosts.logged("64 tiles 400x300", 5);
		synchronized (Hosts.host.log) { // the replaced view has stopped fetching
			assertTrue(Hosts.host.log.stream().noneMatch(l -> l.startsWith("capture -> web " + first + ":") && l.contains("400x300")));
		}

		d = menu("屏幕设置");
		d.findViewById(R.id.radiobtn2screen).performClick(); // 全屏显示
		d.findViewById(R.id.checkbox1screen).performClick(); // no longer keep the ratio
		click(d, DialogInterface.BUTTON_POSITIVE);
		open(shadowOf(login).getNextStartedActivity());
		// Full screen without the ratio fills the whole 800×480 view.
		frameAt(new Rect(0, 0, 800, 480));
	}

	@Test
	public void menuSetsColourAndShowsHelpAboutAndExit() {
		Hosts.start();
		connect("127.0.0.1", "123456");
		// c=3 is the colour index that the next assertion reads back as saved.
		Hosts.logged("64 tiles 640x480 c=3", 30);
		click(menu("色彩设置"), DialogInterface.BUTTON_POSITIVE); // no tap: the preselected 8位彩色 stays
		assertEquals("3", Glob.GetValue(act, "colorindex"));
		AlertDialog d = menu("色彩设置");
		d.getListView().performItemClick(null, 4, 4); // 1位灰度
		click(d, DialogInterface.BUTTON_POSITIVE);
		Hosts.logged("64 tiles 640x480 c=6", 5);
		assertEquals("6", Glob.GetValue(act, "colorindex"));

		menu("帮助");
		assertEquals(act.getString(R.string.help_title), page());
		menu("关于");
		assertEquals(act.getString(R.string.about_title), page());

		View decor = act.getWindow().getDecorView(); // back asks first; 取消 stays
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
		// The negative button dismisses the question and leaves the activity running.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());

		// From here System.exit throws Hosts.Exit; end removes the security manager again.
		Hosts.trapExit();
		AlertDialog exit = menu("退出");
		assertThrows(Hosts.Exit.class, () -> click(exit, DialogInterface.BUTTON_POSITIVE));
	}

	/** The title of the MyTextView page the activity just started. */
	String page() {
		// The help and about items start MyTextView; its title is read from a newly built
		// instance.
		Intent i = shadowOf(act).getNextStartedActivity();
		return ((TextView) Robolectric.buildActivity(MyTextView.class, i).setup().get().findViewById(R.id.txttitle))
				.getText().toString();
	}

	/**
	 * Encodes a solid 10×10 bitmap as PNG at quality 100.
	 */
	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes one tile as its image bytes, then a 4-byte trailer: the length in 3 little-endian
	 * bytes and the tile number. A 300-byte image gives 0x2C, 0x01, 0x00, then the number.
	 */
	static void tile(ByteArrayOutputStream out, byte[] data, int len, int no) {
		out.writeBytes(data);
		out.writeBytes(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) no });
	}

	@Test
	public void setpostionReadsTilesFromTheEndAndStopsAtABadOne() {
		WebPicView v = new WebPicView(RuntimeEnvironment.getApplication());
		// With the static cleared, the view's own fetch thread stops.
		WebPicView.__view = null; // its own fetch thread then stops
		// setpostion reads these statics to size and place the frame.
		UdpHelper.__screenwidth = UdpHelper.__viewwidth = 800;
		UdpHelper.__screenheight = UdpHelper.__viewheight = 480;
		UdpHelper.RemoteWidthInPixel = 1000; // as at start
		UdpHelper.IsExitApp = false;
		UdpHelper.__keyviewsale = true;
		byte[] green = png(Color.GREEN), red = png(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Little-endian pairs: 0 + 4×256 = 1024 wide, 0 + 3×256 = 768 high.
		out.writeBytes(new byte[] { 0, 4, 0, 3 }); // 1024×768
		tile(out, green, green.length, 9);
		tile(out, red, red.length, 63);
		v.setpostion(out.toByteArray());
		assertEquals(1024, UdpHelper.RemoteWidthInPixel);
		assertEquals(768, UdpHelper.RemoteHeightInPixel);
		// 1024×768 fitted into 800×480 by height gives 640×480, placed at (800−640)/2 = 80.
		assertEquals(640, v.__bmp.getWidth()); // kept in ratio on the new remote size
		assertEquals(80, UdpHelper.__viewleft);
		// 640×480 in 8×8 tiles gives 80×60 each; tile 9 is column 1, row 1.
		assertEquals(Color.GREEN, v.__bmp.getPixel(100, 80)); // tile 9: (80,60)-(160,120)
		assertEquals(Color.RED, v.__bmp.getPixel(600, 450)); // tile 63: (560,420)-(640,480)
		assertEquals(Color.BLACK, v.__bmp.getPixel(300, 200));

		for (int bad : new int[] { 64, -1 }) { // a tile numbered 64, or a length past the start, ends the frame
			out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] { 0, 4, 0, 3 });
			tile(out, red, red.length, 20);
			// With bad = −1, tile 21 claims 2^20 bytes, more than the data holds.
			tile(out, red, bad < 0 ? 1 << 20 : red.length, bad < 0 ? 21 : bad);
			tile(out, green, green.length, 22);
			// Tiles are read from the end, so tile 22 is drawn before the bad tile stops the
			// frame; 21 and 20 are never drawn.
			v.setpostion(out.toByteArray());
		}
		assertEquals(Color.GREEN, v.__bmp.getPixel(520, 150)); // tile 22: (480,120)-(560,180)
		assertEquals(Color.BLACK, v.__bmp.getPixel(440, 150)); // tile 21
		assertEquals(Color.BLACK, v.__bmp.getPixel(360, 150)); // tile 20
	}

	@Test
	public void bmpBlockRectSplitsTheViewInEightByEight() {
		WebPicView v = new WebPicView(RuntimeEnvironment.getApplication());
		WebPicView.__view = null;
		// Tiles are 803/8 = 100 by 482/8 = 60 in integer division; tile 19 is column 3, row 2, at
		// (300,120).
		assertEquals(new Rect(0, 0, 100, 60), v.GetBmpBlockRect(803, 482, 0));
		assertEquals(new Rect(300, 120, 400, 180), v.GetBmpBlockRect(803, 482, 19));
		assertEquals(new Rect(700, 420, 803, 482), v.GetBmpBlockRect(803, 482, 63)); // the last take the rest
		// A number outside 0 to 63 returns the whole area.
		assertEquals(new Rect(0, 0, 803, 482), v.GetBmpBlockRect(803, 482, 64));
		assertEquals(new Rect(0, 0, 803, 482), v.GetBmpBlockRect(803, 482, -1));
	}
}

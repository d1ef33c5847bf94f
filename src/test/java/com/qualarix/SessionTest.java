/*
 * Drives the client end to end under Robolectric against a local host and relay started through
 * Hosts. Settings dialogs on the start screens save an address and password, and a prompt's
 * positive button starts QualarixActivity. The tests then wait on static UdpHelper and
 * QualarixView fields and on lines in Hosts.host.log. Static helpers turn gestures, dialog lookups
 * and typed fields into single calls, and most of them idle the main looper afterwards so that UI
 * work a step queues is done before the next assertion. The session flag lets the @After hook end
 * a session that a failing test left open, and the last four tests call Fileblocks and UdpHelper
 * directly, with no host.
 */
package com.qualarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The UDP session against the stand-in host and relay: connect, remote screen, mouse, demo hosts; then the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
	/**
	 * Set by connect and by the meeting test once a QualarixActivity is started; end clears it, so
	 * stop calls Hosts.endSession at most once for each session.
	 */
	boolean session;

	@Before
	public void noSettings() { // they outlive a test here
		// commit writes synchronously, so the emptied preferences are in place before the test
		// builds any Login activity, and each test starts with no saved host, name or netip.
		RuntimeEnvironment.getApplication().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void stop() {
		// Only a test that left a session open needs ending; after end() the flag is false and the
		// hook does nothing.
		if (session)
			end();
	}

	/**
	 * Tests also call this between phases, so the next Hosts.start does not begin while a session
	 * is still live.
	 */
	void end() {
		Hosts.endSession();
		session = false;
	}

	// ---- driving the screens

	static void idle() {
		// The condition is true at once, so the call does not wait on any state; it is used after
		// touches and button clicks so that work they post is handled before the next step.
		Hosts.until("main looper", 5, () -> true);
	}

	static void touch(View v, int action, float x, float y, long down) {
		// Every event of one gesture shares the down time while the event time is now, so the view
		// sees one continuous stroke; the final 0 is the meta state.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Down, moves by (dx,dy) in two steps, up. */
	static void gesture(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		// Moves are sent only when the gesture travels, so a tap is just down then up at one
		// point. Example: x 400 with dx -100 gives moves at 350 and 300, then the up at 300.
		for (int i = 1; i <= 2 && (dx != 0 || dy != 0); i++)
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 2, y + dy * i / 2, t);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy, t);
		idle();
	}

	static void tap(View v, float x, float y) {
		// A zero-length gesture: down and up at (x, y) with the same down time.
		gesture(v, x, y, 0, 0);
	}

	static void longPress(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		// Advancing the main looper by 800 ms between down and up is longer than Android's default
		// long-press timeout, so a long-press handler can fire before the up arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(v, MotionEvent.ACTION_UP, x, y, t);
		idle();
	}

	static AlertDialog dialog(String title) {
		// Only the dialog Robolectric saw last is checked. Putting the title in the assertion
		// message means a wrong dialog fails with the expected title shown.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(title, d != null && d.isShowing());
		assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
		return d;
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * An id of 0 takes the first child of the dialog's custom view, for a field with no id, such
	 * as the demo-host password prompt.
	 */
	static void type(AlertDialog d, int id, String text) {
		((EditText) (id == 0 ? ((ViewGroup) shadowOf(d).getView()).getChildAt(0) : d.findViewById(id))).setText(text);
	}

	static void check(AlertDialog d, int id, boolean on) {
		((CompoundButton) d.findViewById(id)).setChecked(on);
	}

	/** Saves the host through tile 1 of app/bb. */
	static void saveHost(Activity login, String pwd) {
		// Tile 1 opens the host settings, and OK stores the loopback address with this password,
		// which a later tile-2 prompt uses.
		Hosts.tile(login, 1);
		AlertDialog d = dialog("主机设置");
		type(d, R.id.EditTextIP, "127.0.0.1");
		type(d, R.id.EditTextPwd, pwd);
		ok(d);
	}

	/** Accepts the prompt and starts the session activity it asks for. */
	QualarixActivity connect(Activity from, String prompt) {
		// Only the positive button is pressed, and the intent that follows must name
		// QualarixActivity.
		ok(dialog(prompt));
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(QualarixActivity.class.getName(), i.getComponent().getClassName());
		// Set before the activity is built, so a failure during setup still ends the session in
		// stop.
		session = true;
		return Robolectric.buildActivity(QualarixActivity.class, i).setup().get();
	}

	static QualarixView connected() {
		// Connected means both the view's flag and a server id above zero. The static __view1 is
		// returned, not the activity's own field.
		Hosts.until("connected", 20, () -> QualarixView.IsConnected && UdpHelper.__myidofserver > 0);
		return QualarixView.__view1;
	}

	/** A user of app saves the stand-in's address through tile 1 and connects through tile 2. */
	QualarixActivity appSession() {
		// 123456 is the password the host accepts in these tests;
		// appConnectsToTheSavedHostOrShowsNoAnswer shows 654321 getting no answer.
		Hosts.start();
		Activity login = Robolectric.buildActivity(com.qualarix.app.Login.class).setup().get();
		saveHost(login, "123456");
		Hosts.tile(login, 2);
		QualarixActivity qa = connect(login, "连接您的电脑");
		connected();
		return qa;
	}

	/** The stand-in's lines from mark on. */
	static String since(int mark) {
		// Locks the log while copying, as lastFrame does, so the sub-list is not read while lines
		// are added; mark is a size taken earlier, so only the lines logged after it come back.
		synchronized (Hosts.host.log) {
			return String.join("\n", Hosts.host.log.subList(mark, Hosts.host.log.size()));
		}
	}

	// ---- the remote screen

	/** What the stand-in draws at this size, through its HTTP capture (tiles read from the end). */
	static BufferedImage hostScreen(int w, int h) throws Exception {
		// Asks the host over HTTP for a session id and then for a capture at w x h, and rebuilds
		// the picture the client should show from the same tile data the view decodes.
		String url = "http://127.0.0.1:7090/action=", id;
		try (InputStream in = new URL(url + "connect&password=123456").openStream()) {
			// The connect answer is read as text of the form name=value, and the id is whatever
			// follows the first '='.
			id = new String(in.readAllBytes(), "US-ASCII").split("=")[1].trim();
		}
		byte[] b;
		try (InputStream in = new URL(url + "newcapture&c=0&userid=" + id + "&w=" + w + "&h=" + h).openStream()) {
			b = in.readAllBytes();
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Tiles are read from the back. Each ends with a 4-byte trailer, three little-endian
		// length bytes then the tile number, with its image bytes just before it. Example: trailer
		// 10 02 00 05 gives len 0x210 = 528 and tile 5, so the next trailer ends 532 bytes
		// earlier. The loop stops once 4 or fewer bytes remain.
		for (int end = b.length, len; end > 4; end -= 4 + len) {
			len = (b[end - 4] & 0xFF) | (b[end - 3] & 0xFF) << 8 | (b[end - 2] & 0xFF) << 16;
			// Uses the view's own GetBmpBlockRect, so the expected image has exactly the client's
			// tile layout.
			Rect r = QualarixView.__view1.GetBmpBlockRect(w, h, b[end - 1] & 0xFF);
			img.createGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(b, end - 4 - len, len)), r.left, r.top, null);
		}
		return img;
	}

	/** Waits until the view is w x h and its bitmap shows what the stand-in draws. */
	static void showsHostScreen(QualarixView view, int w, int h) throws Exception {
		// Waits first for the client to settle on this size, so the host's picture is fetched at
		// the size the view will show.
		Hosts.until("view " + w + "x" + h, 10, () -> UdpHelper.__viewwidth == w && UdpHelper.__viewheight == h);
		BufferedImage want = hostScreen(w, h);
		Hosts.until("host screen drawn at " + w + "x" + h, 20, () -> {
			Bitmap bmp = view.__bmp;
			if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h)
				return false;
			// Samples a grid every 17 px across and 13 px down, starting at (3, 2), and compares
			// blue, green and red separately; the tolerance of 12 covers the rounding of 5-bit
			// channels, whose steps are 8 levels apart.
			for (int y = 2; y < h; y += 13)
				for (int x = 3; x < w; x += 17)
					for (int c = 0, a = bmp.getPixel(x, y), b = want.getRGB(x, y); c < 24; c += 8)
						if (Math.abs((a >> c & 255) - (b >> c & 255)) > 12) // RGB 565 here
							return false;
			return true;
		});
	}

	/** The number of the stand-in's last frame, once no more follow. */
	static int lastFrame() {
		// Rescans the whole log for the last "frame N" line every 800 ms until two scans agree or
		// 20 scans are made, which is about 16 seconds. It returns -1 if no frame was logged,
		// since then the first scan leaves last at -1.
		int last = -1;
		for (int seen = -2, n = 0; seen != last && n < 20; n++, Hosts.sleep(800)) {
			seen = last;
			synchronized (Hosts.host.log) {
				for (String line : Hosts.host.log)
					if (line.startsWith("frame "))
						last = Integer.parseInt(line.split(" ")[1]);
			}
		}
		return last;
	}

	/** A type-1 packet as NOTES.md lays it out. */
	static byte[] block(int file, int tryno, int blockno, int count, int tile, int tileblocks, byte[] data) {
		// Nine header bytes come first: type 1, file, try, block number and block count as
		// little-endian 16-bit values, tile, and the tile's block count; each field keeps only its
		// low byte. Example: block(10,0,0,9,0,1,{7}) is 1,10,0,0,0,9,0,0,1,7.
		byte[] b = Arrays.copyOf(new byte[] { 1, (byte) file, (byte) tryno, (byte) blockno, (byte) (blockno >> 8),
				(byte) count, (byte) (count >> 8), (byte) tile, (byte) tileblocks }, 9 + data.length);
		System.arraycopy(data, 0, b, 9, data.length);
		return b;
	}

	// ---- connect to a saved host by address

	@Test
	public void appConnectsToTheSavedHostOrShowsNoAnswer() throws Exception {
		Hosts.start();
		Activity login = Robolectric.buildActivity(com.qualarix.app.Login.class).setup().get();
		Hosts.tile(login, 2);
		AlertDialog d = dialog("主机设置"); // nothing saved: the settings open instead
		type(d, R.id.EditTextIP, "");
		ok(d);
		Hosts.tile(login, 2);
		dialog("主机设置").cancel(); // an empty address saved is nothing to connect to

		saveHost(login, "654321");
		Hosts.tile(login, 2);
		QualarixView view = connect(login, "连接您的电脑").__view;
		// The wrong password is what leaves the view waiting until its no-answer message appears.
		Hosts.logged("refused connectiondirect", 10);
		Hosts.until("no answer", 60, () -> view.__msg != null && view.__msg.startsWith("远程电脑无应答"));
		StringBuilder drawn = new StringBuilder();
		// This Canvas records every string the view draws, so the test proves the message reaches
		// the screen and not only the field.
		view.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text);
			}
		});
		assertTrue(drawn.toString(), drawn.toString().startsWith("远程电脑无应答"));
		end();

		// A fresh Hosts.start after end, together with the right password, shows the same login
		// reaching the host, which logs the client's UDP port.
		Hosts.start();
		saveHost(login, "123456");
		Hosts.tile(login, 2);
		connect(login, "连接您的电脑");
		connected();
		Hosts.logged("connect 1 from 127.0.0.1:" + UdpHelper.__myport, 5);
	}

	@Test
	public void bbAndMeetingConnectToTheSavedHost() {
		Hosts.start();
		Activity bb = Robolectric.buildActivity(com.qualarix.bb.Login.class).setup().get();
		saveHost(bb, "123456");
		Hosts.tile(bb, 2);
		connect(bb, "连接您的电脑");
		connected();
		Hosts.logged("connect 1 from", 5);
		end();

		Hosts.start();
		Activity meeting = Robolectric.buildActivity(com.qualarix.meeting.Login.class).setup().get();
		Hosts.tile(meeting, 2);
		AlertDialog d = dialog("系统设置"); // nothing saved, and an empty name saved...
		type(d, R.id.EditTextName, "");
		ok(d);
		Hosts.tile(meeting, 2);
		d = dialog("系统设置"); // ...changes nothing
		type(d, R.id.EditTextName, "Lin");
		type(d, R.id.EditTextIP, "127.0.0.1");
		type(d, R.id.EditTextPwd, "123456");
		ok(d);
		Hosts.tile(meeting, 2);
		ok(dialog("连接会议演示主机"));
		Intent i = shadowOf(meeting).getNextStartedActivity();
		Bundle bd = i.getBundleExtra("bd");
		// The meeting prompt hands the address, name and password to QualarixActivity in a Bundle
		// under "bd", and the host's log line then carries the user name.
		assertEquals("127.0.0.1 Lin 123456", bd.getString("IP") + " " + bd.getString("User") + " " + bd.getString("PassWord"));
		session = true;
		Robolectric.buildActivity(QualarixActivity.class, i).setup();
		connected();
		Hosts.logged(" from 127.0.0.1:" + UdpHelper.__myport + " user=Lin ", 5);
	}

	// ---- the remote screen

	@Test
	public void remoteScreenIsDrawnToTheHostsShapeAndTheScreenSettings() throws Exception {
		QualarixActivity qa = appSession();
		QualarixView view = qa.__view;
		showsHostScreen(view, 640, 480); // full screen 800x480, keeping the host's 4:3
		// 640 of 800 wide leaves 160, split as 80 on each side.
		assertEquals(80, UdpHelper.__viewleft);
		Hosts.host.command("size 1280,720");
		// 1280x720 at 800 wide is 800·720/1280 = 450 high, which leaves (480 - 450)/2 = 15 at the
		// top.
		showsHostScreen(view, 800, 450);
		assertEquals(15, UdpHelper.__viewtop);

		// A block of the next frame with a later try number makes the client drop that frame's
		// first blocks (31 of them, then it takes the rest); it asks the host for them again.
		int next = (lastFrame() + 1) % 255;
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] b = block(next, 1, 9999, 1, 64, 1, new byte[] { 0 });
			s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", UdpHelper.__myport)));
		}
		Hosts.sleep(300);

		Hosts.menu(qa, "屏幕设置");
		AlertDialog d = dialog("屏幕设置(缩小屏幕可以提速/省流量)");
		check(d, R.id.radiobtn1screen, true);
		type(d, R.id.txtviewWidth, "400");
		type(d, R.id.txtviewHeight, "300");
		check(d, R.id.checkbox1screen, false);
		ok(d);
		// The new size applies as soon as OK is pressed, before any redraw.
		assertEquals("400x300", UdpHelper.__viewwidth + "x" + UdpHelper.__viewheight);
		assertEquals("false false 400 300", Glob.GetValueAsBoolean(qa, "fullscreen", true) + " "
				+ Glob.GetValueAsBoolean(qa, "AspectRatio", true) + " " + Glob.GetValue(qa, "screenWidth") + " " + Glob.GetValue(qa, "screenHeight"));
		// Hosts.logged returns the matching line, and that line must be the host's resend of the
		// frame.
		assertTrue(Hosts.logged("of frame " + next + " -> ", 10).startsWith("resend "));
		showsHostScreen(view, 400, 300);
	}

	// ---- mouse

	@Test
	public void mouseGesturesReachTheHostUnlessViewOnly() throws Exception {
		QualarixActivity qa = appSession();
		QualarixView v = qa.__view;
		Hosts.until("host size", 10, () -> UdpHelper.__viewleft == 80); // 1024x768 shown 640x480 at x 80
		// touchpad: a tap clicks at the remote cursor (it starts mid-screen), a drag moves it
		tap(v, 400, 240);
		// The remote cursor starts at 1024/2, 768/2, which is 512,384.
		Hosts.logged("leftmouseclick 512,384 from 1", 5);
		// The pause keeps the first tap from pairing with the next ones; the two quick taps at
		// 100,100 then make a double click at the cursor, not at the touch.
		Hosts.sleep(400);
		tap(v, 100, 100);
		tap(v, 100, 100);
		Hosts.logged("leftmousedbclick 512,384 from 1", 5);
		int mark = Hosts.host.log.size();
		gesture(v, 400, 240, -100, -40);
		// The touchpad moves the cursor by the drag in host pixels, one to one: 512 - 100 and 384
		// - 40 give 412,344.
		Hosts.logged("mousemove 412,344 from 1", 5);
		longPress(v, 300, 300); // without the setting: nothing
		Hosts.sleep(400);
		tap(v, 300, 300);
		Hosts.logged("leftmouseclick 412,344 from 1", 5);
		assertFalse(since(mark), since(mark).contains("rightmouseclick"));

		Hosts.menu(qa, "操作设置");
		AlertDialog d = dialog("鼠标操作设置");
		// With the long-press option on, the same press now gives a right click at the cursor.
		check(d, R.id.checkbox1opreate, true);
		ok(d);
		longPress(v, 300, 300);
		Hosts.logged("rightmouseclick 412,344 from 1", 5);

		// mobile: a tap clicks where it lands, a drag up turns the wheel
		Hosts.menu(qa, "操作设置");
		d = dialog("鼠标操作设置");
		check(d, R.id.radiobtn2opearate, true);
		ok(d);
		Hosts.sleep(400);
		tap(v, 240, 120);
		// Mobile mode maps the touch through the 640x480 view placed at x 80: (240 - 80)·1024/640
		// = 256 and 120·768/480 = 192.
		Hosts.logged("leftmouseclick 256,192 from 1", 5);
		gesture(v, 400, 300, 0, -100);
		// A 100 px drag upward is logged as a wheel delta of -1000 at the last click point.
		Hosts.logged("mousewheel 256,192 delta=-1000 from 1", 5);

		// view-only from the host locks the settings; view-only set here; neither sends anything
		Hosts.host.command("viewonly 1");
		Hosts.until("view only", 10, v::ViewOnlyByRemote);
		Hosts.menu(qa, "操作设置");
		d = dialog("鼠标操作设置(PC端禁止了用户操作)");
		// While the host forbids operation, all four controls are disabled.
		for (int id : new int[] { R.id.radiobtn1opearate, R.id.radiobtn2opearate, R.id.checkbox1opreate, R.id.CheckBoxNOOperate })
			assertFalse(d.findViewById(id).isEnabled());
		d.cancel();
		mark = Hosts.host.log.size();
		for (int round = 0; round < 2; round++) { // the host's v=1, then the local setting
			tap(v, 240, 120);
			gesture(v, 400, 240, -100, -40);
			longPress(v, 300, 300);
			if (round == 0) {
				Hosts.host.command("viewonly 0");
				Hosts.until("host lets the user operate", 10, () -> !v.ViewOnlyByRemote());
				Hosts.menu(qa, "操作设置");
				d = dialog("鼠标操作设置");
				check(d, R.id.CheckBoxNOOperate, true);
				ok(d);
			}
		}
		Hosts.sleep(500);
		// Neither round may log any mouse line at all.
		assertFalse(since(mark), since(mark).contains("mouse"));
	}

	// ---- demo host through the relay

	@Test
	public void demoHostsThroughTheRelay() throws Exception {
		Hosts.start();
		Activity login = Robolectric.buildActivity(com.qualarix.app.Login.class).setup().get();
		// netip points the relay lookup at the local address before the demo tile is used.
		Glob.WriteValue(login, "netip", "127.0.0.1");
		Hosts.tile(login, 3);
		AlertDialog d = dialog("登录演示主机");
		type(d, 0, "111111");
		ok(d);
		// A wrong password only shows a toast; the prompt has to be opened again.
		assertEquals("密码不正确！", ShadowToast.getTextOfLatestToast());
		Hosts.tile(login, 3);
		type(dialog("登录演示主机"), 0, "123456");
		connect(login, "登录演示主机");
		connected();
		Hosts.logged("relay querymyserver demo@mail.example -> 1 hosts", 5);
		Hosts.logged("relay connect HOST-PC: 1 from 127.0.0.1:" + UdpHelper.__myport, 5);
		assertEquals("127.0.0.1", UdpHelper.__netip);
		end();

		// Two hosts on the account lead to a choice dialog, and item 1 is B.
		Hosts.start("--hosts", "A,B", "--account", "demo-host@mail.example:123456");
		Activity bb = Robolectric.buildActivity(com.qualarix.bb.Login.class).setup().get();
		Glob.WriteValue(bb, "netip", "127.0.0.1");
		Hosts.tile(bb, 3);
		AlertDialog prompt = dialog("登录演示主机");
		type(prompt, 0, "123456");
		connect(bb, "登录演示主机");
		// Waits for a dialog other than the password prompt, since the choice dialog appears only
		// after the relay answers.
		Hosts.until("host choice", 20, () -> ShadowAlertDialog.getLatestDialog() != prompt);
		d = dialog("选择一台电脑并连接");
		assertEquals(2, d.getListView().getCount());
		d.getListView().performItemClick(null, 1, 1);
		ok(d);
		connected();
		Hosts.logged("relay connect B: 1 from", 5);
		end();

		// a relay whose first host lacks its local address: listed as it came; 连接 does not wait on the host
		Hosts.start("--udp-relay", "0");
		// The relay is turned off in Hosts, and the test binds port 8013 itself so it can answer
		// by hand.
		try (DatagramSocket relay = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8013))) {
			relay.setSoTimeout(10000);
			Hosts.tile(bb, 3);
			AlertDialog again = dialog("登录演示主机");
			type(again, 0, "123456");
			connect(bb, "登录演示主机");
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			relay.receive(p);
			// A hand-made relay answer in which A has no svrlocal and B has one.
			byte[] b = "from=net\nsvr0=host->A|ip->127.0.0.1\nsvr1=host->B|ip->127.0.0.1|svrlocal->127.0.0.1:8012\n".getBytes("UTF-8");
			relay.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
			Hosts.until("host choice", 20, () -> ShadowAlertDialog.getLatestDialog() != again);
			d = dialog("选择一台电脑并连接");
			// The list shows the raw svr0 value unchanged.
			assertEquals("host->A|ip->127.0.0.1", d.getListView().getItemAtPosition(0));
			long t = System.currentTimeMillis();
			ok(d);
			assertTrue(System.currentTimeMillis() - t < 3000);
			String m;
			// Decodes each relay packet after its first byte as UTF-16BE and skips packets until
			// one carries connectserver; that packet must hold A's entry as it came.
			do {
				relay.receive(p);
				m = new String(p.getData(), 1, p.getLength() - 1, "UTF-16BE");
			} while (!m.contains("connectserver"));
			assertTrue(m, m.contains("\nsvr=host->A|ip->127.0.0.1\n"));
		}
		end();

		// mt: its demo tiles log in with the account in mt/Login
		Hosts.start("--account", "demo@mail.example:PASSWORD_PLACEHOLDER");
		Activity mt = Robolectric.buildActivity(com.qualarix.mt.Login.class).setup().get();
		Glob.WriteValue(mt, "netip", "127.0.0.1");
		Hosts.tile(mt, 2);
		connect(mt, "连接会议演示主机");
		connected();
		Hosts.logged("relay connect HOST-PC: 1 from", 5);
	}

	// ---- the rules under the session

	@Test
	public void screenBlocksKeepOnlyTheNewestFileAndTry() {
		// IsExitApp is static and may have been left set by an earlier test, so it is cleared
		// first.
		UdpHelper.IsExitApp = false;
		// A value of -1 means no newest file is known yet.
		Fileblocks.__revscreenfileno = -1;
		Fileblocks b = new Fileblocks();
		byte[] d = { 7 };
		assertTrue(b.AddSvrScreenBits(block(10, 0, 0, 9, 0, 1, d), 10));
		assertFalse("the same block twice", b.AddSvrScreenBits(block(10, 0, 0, 9, 0, 1, d), 10));
		// Try 2 of file 10 is later than try 0, so its block is taken.
		assertTrue(b.AddSvrScreenBits(block(10, 2, 1, 9, 1, 1, d), 10));
		assertFalse("an earlier try", b.AddSvrScreenBits(block(10, 1, 2, 9, 2, 1, d), 10));
		assertFalse("an earlier file", b.AddSvrScreenBits(block(9, 5, 3, 9, 3, 1, d), 10));
		assertTrue("a new file starts its tries again", b.AddSvrScreenBits(block(11, 0, 0, 9, 0, 1, d), 10));
		// 250 is taken as newer than 11; 150 is then 100 behind 250 and refused, while 3 is taken
		// as newer across the wrap.
		assertTrue(b.AddSvrScreenBits(block(250, 0, 0, 9, 0, 1, d), 10));
		assertFalse("100 or fewer behind", b.AddSvrScreenBits(block(150, 0, 0, 9, 0, 1, d), 10));
		assertTrue("wrapped past 255", b.AddSvrScreenBits(block(3, 0, 0, 9, 0, 1, d), 10));
		assertEquals(3, Fileblocks.__revscreenfileno);
		assertFalse("no data", b.AddSvrScreenBits(block(4, 0, 0, 9, 0, 1, new byte[0]), 9));
	}

	@Test
	public void lostBlocksAreTheMissingAndTheUndecodable() {
		UdpHelper.IsExitApp = false;
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PNG is split at byte 20 so that tile 0 needs blocks 0 and 1 together, while tile 2
		// gets only the head. Tile 1's three bytes are not an image, and block 3 belongs to file
		// 6.
		byte[] p = png.toByteArray(), head = Arrays.copyOf(p, 20), tail = Arrays.copyOfRange(p, 20, p.length);
		Fileblocks b = new Fileblocks();
		for (byte[] k : new byte[][] { block(7, 0, 0, 6, 0, 2, head), block(7, 0, 1, 6, 0, 2, tail),
				block(7, 0, 2, 6, 1, 1, new byte[] { 1, 2, 3 }), block(7, 0, 4, 6, 2, 2, head), block(6, 0, 3, 6, 3, 1, p) })
			b.add(Fileblock.fromSvrScreenStream(k, k.length));
		// Decoded tiles come back under their tile numbers and the list of blocks to ask for again
		// under -1, so the size 2 is tile 0 plus that list.
		Hashtable<Integer, Object> r = b.CalScreenBlocks(7, -1);
		assertEquals(Color.RED, ((Bitmap) r.get(0)).getPixel(4, 4));
		assertEquals(2, r.size());
		assertEquals("3,5,2,", r.get(-1)); // 3 (its block is of file 6) and 5 missing; tile 1's 2 undecodable
		// Adjacent block numbers are written as a range.
		assertEquals("2-3,5,", b.CalScreenBlocks(7, -1).get(-1)); // block 2 stays asked for
	}

	@Test
	public void nameValueLines() {
		UdpHelper.IsExitApp = false;
		// A line with no '=', a pair with an empty value, a blank line and the trailing NUL
		// characters all leave nothing in the table.
		Hashtable<String, String> v = UdpHelper.GetNameValueCollection("from=server\naction=screen\nnoise\nempty=\ns=3\n\0\0", "\n", "=");
		assertEquals("{action=screen, from=server, s=3}", new TreeMap<>(v).toString());
		// The separator acts as a regular expression, which is why '|' is put in brackets; each
		// pair is split at '->'.
		v = UdpHelper.GetNameValueCollection("host->PC-1|ip->10.0.0.5|svrlocal->192.168.1.9:8012", "[|]", "->");
		assertEquals("PC-1 10.0.0.5 192.168.1.9:8012", v.get("host") + " " + v.get("ip") + " " + v.get("svrlocal"));
	}

	@Test
	public void licenceCodeOfAPassword() {
		UdpHelper.IsExitApp = false;
		// by hand: each letter of AHCIJEFOUG, plus c[j] + c[j/2] + i + j for each j, mod 199; hex of mod 16
		assertEquals("C407-95718B", UdpHelper.GenLicCode("a"));
		assertEquals("92F7-A7A5D1", UdpHelper.GenLicCode("ab"));
	}
}

/*
 * Checks the five start screens and what their tiles open, mostly with no host running. Each test
 * builds a Login activity, draws its tile view, taps a quarter of it, and then asserts on the
 * latest dialog, the next started activity, toasts or saved settings. Tests that need a live
 * session or an update site start one through Hosts; session connects the app screen's saved PC,
 * and menu picks a session menu entry by its tab. tearDown resets state shared across tests: the
 * security manager, the static view, the exit flag and the host.
 */
package com.qualarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start screens, help and about, settings dialogs, update check, work picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * SCREENS and ART share their index: ART[s][t] is the picture tile t of SCREENS[s] must show.
	 */
	static final Class<?>[] SCREENS = { com.qualarix.app.Login.class, com.qualarix.bb.Login.class,
			com.qualarix.web.Login.class, com.qualarix.meeting.Login.class, com.qualarix.mt.Login.class };
	static final int[][] ART = { { R.drawable.pc02, R.drawable.pc04, R.drawable.pc03, R.drawable.pc05 },
			{ R.drawable.pc02, R.drawable.pc04, R.drawable.pc03, R.drawable.pc05 },
			{ R.drawable.pc02, R.drawable.pc04, R.drawable.pc03, R.drawable.pc05 },
			{ R.drawable.mt005, R.drawable.mt006, R.drawable.mt007, R.drawable.mt008 },
			{ R.drawable.mt003, R.drawable.mt002, R.drawable.mt001, R.drawable.mt004 } };

	@After
	@SuppressWarnings("removal")
	public void tearDown() {
		System.setSecurityManager(null);
		QualarixView.__view1 = null; // a later start's update check must not use an ended session's view
		UdpHelper.IsExitApp = false; // as in a new process
		if (Hosts.host != null)
			Hosts.host.stop(); // a later start's update check must not reach this test's update site
		Hosts.host = null;
	}

	static Activity start(Class<?> screen) {
		return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
	}

	/** The start screen's tile view, drawn once so that its tiles exist. */
	static View tiles(Activity a) {
		// The tile view is taken to be the first child of the content view.
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		shot(v);
		return v;
	}

	static Bitmap shot(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, int tile) {
		// Aims at the centre of a quarter, with tiles 0 and 1 on top and 2 and 3 below. Example:
		// tile 3 in 800x480 gives x = 3·800/4 = 600 and y = 3·480/4 = 360.
		float x = (tile % 2 * 2 + 1) * v.getWidth() / 4f, y = (tile / 2 * 2 + 1) * v.getHeight() / 4f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static void tap(View v, int tile) {
		touch(v, MotionEvent.ACTION_DOWN, tile);
		touch(v, MotionEvent.ACTION_UP, tile);
	}

	static AlertDialog dialog(String title) {
		// Only the latest alert dialog is checked, so an earlier one still open goes unnoticed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(title, d != null && d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	static void click(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The page an activity started; checks it is the text page with this title and text. */
	static void textPage(Activity from, String title, String text) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(MyTextView.class.getName(), i.getComponent().getClassName());
		MyTextView p = Robolectric.buildActivity(MyTextView.class, i).setup().get();
		assertEquals(title, ((TextView) p.findViewById(R.id.txttitle)).getText().toString());
		assertTrue(((TextView) p.findViewById(R.id.txtcontext)).getText().toString().contains(text));
		// The page's back button must finish it.
		p.findViewById(R.id.backbtn2).performClick();
		assertTrue(p.isFinishing());
	}

	/** Connects the app start screen's saved PC (the stand-in host). */
	static QualarixActivity session() {
		Hosts.start();
		Activity login = start(com.qualarix.app.Login.class);
		// Writes the saved address and password straight into the settings instead of going
		// through the settings dialog.
		Glob.WriteValue(login, "ipini", "127.0.0.1");
		Glob.WriteValue(login, "pwdini", "123456");
		tap(tiles(login), 2);
		click(dialog("连接您的电脑"), AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(login).getNextStartedActivity();
		QualarixActivity q = Robolectric.buildActivity(QualarixActivity.class, i).setup().get();
		// Waits only on IsConnected, without the server id that SessionTest.connected also
		// requires.
		Hosts.until("connected", 15, () -> QualarixView.IsConnected);
		return q;
	}

	/** Opens the session's grid menu through the options menu and clicks the item with this tab. */
	static void menu(QualarixActivity q, int tab) {
		q.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		int pos = 0;
		// Tabs are numbers the menu gives its positions, so the position is found by scanning from
		// 0.
		while (QualarixViewMenus.GetMenuItemTabByNo(pos) != tab)
			pos++;
		// The clicked view is one the adapter builds for that position.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startScreensShowTilesRunThemAndBackExits() {
		// runs[s] is the title of the dialog that tile 3 of SCREENS[s] opens.
		String[] runs = { "登录演示主机", "登录演示主机", "登录演示主机", "系统设置", "连接会议演示主机" };
		// Back on a start screen exits, and trapExit turns that exit into the Hosts.Exit asserted
		// below.
		Hosts.trapExit();
		for (int s = 0; s < SCREENS.length; s++) {
			Activity a = start(SCREENS[s]);
			View v = tiles(a);
			Bitmap shot = shot(v);
			for (int t = 0; t < 4; t++) {
				Bitmap art = BitmapFactory.decodeResource(a.getResources(), ART[s][t]);
				// Each picture is centred in its quarter, and with an odd size the right and
				// bottom quarters get the extra pixel. Example: w 800 and art 300 wide on tile 1
				// give l = 400 + (400 - 300)/2 = 450.
				int w = v.getWidth(), h = v.getHeight(), l = t % 2 * (w / 2), top = t / 2 * (h / 2);
				l += ((t % 2 == 0 ? w / 2 : w - w / 2) - art.getWidth()) / 2;
				top += ((t < 2 ? h / 2 : h - h / 2) - art.getHeight()) / 2;
				// Samples skip a 20 px border of each picture.
				for (int x = 20; x < art.getWidth() - 20; x += 37)
					for (int y = 20; y < art.getHeight() - 20; y += 23)
						assertEquals(SCREENS[s] + " tile " + t, art.getPixel(x, y), shot.getPixel(l + x, top + y));
			}
			// A corner pixel of tile 3 is white at rest, turns red while pressed and is white
			// again after the up, and the dialog opens only on the up.
			int cx = v.getWidth() - 3, cy = v.getHeight() - 3;
			assertEquals(Color.WHITE, shot.getPixel(cx, cy));
			touch(v, MotionEvent.ACTION_DOWN, 3);
			int lit = shot(v).getPixel(cx, cy);
			assertTrue(Integer.toHexString(lit), Color.red(lit) == 255 && Color.green(lit) < 160 && Color.blue(lit) < 160);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			touch(v, MotionEvent.ACTION_UP, 3);
			dialog(runs[s]).dismiss();
			assertEquals(Color.WHITE, shot(v).getPixel(cx, cy));
			// Reset so that the next screen's dialog check cannot see this one.
			ShadowAlertDialog.reset();
			assertThrows(Hosts.Exit.class, () -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		}
	}

	@Test
	public void helpTextsOpenTheTextPageAndBackClosesIt() {
		for (int s = 0; s < SCREENS.length; s++) {
			Activity a = start(SCREENS[s]);
			tap(tiles(a), 0);
			// The first three screens show the help text; the meeting and mt screens show a
			// different page with its own title and text.
			if (s < 3)
				textPage(a, " 帮助文字", a.getString(R.string.help_context) + "\n\n" + a.getString(R.string.about_title));
			else
				textPage(a, " 产品介绍", "远程平板会议系统是一款基于平板电脑的远程会议软件");
		}
		QualarixActivity q = session();
		// Tabs 8 and 9 of the session menu open the help and about pages.
		menu(q, 8);
		textPage(q, q.getString(R.string.help_title), q.getString(R.string.help_context) + "\n\n" + q.getString(R.string.help_homeurl));
		menu(q, 9);
		textPage(q, q.getString(R.string.about_title), q.getString(R.string.about_context) + "\n\n版本: " + q.getString(R.string.app_ver));
		Hosts.endSession();
	}

	@Test
	public void settingsDialogsSaveTypedValuesAndCancelKeepsThem() {
		int[] ids = { R.id.EditTextIP, R.id.EditTextPwd, R.id.EditTextName };
		String[] keys = { "ipini", "pwdini", "name" };
		// Only the first four screens are checked, and the meeting screen at index 3 has a name
		// field as well.
		for (int s = 0; s < 4; s++) {
			Activity a = start(SCREENS[s]);
			View v = tiles(a);
			int n = s == 3 ? 3 : 2;
			// Round 0 types keyN and saves with OK; rounds 1 and 2 find the saved text, type over
			// it and cancel, so the stored values stay those of round 0. Example: screen 2's
			// address field holds ipini2 after every round.
			for (int round = 0; round < 3; round++) {
				tap(v, 1);
				AlertDialog d = dialog(s == 3 ? "系统设置" : "主机设置");
				for (int f = 0; f < n; f++) {
					EditText e = d.findViewById(ids[f]);
					if (round > 0)
						assertEquals(keys[f] + s, e.getText().toString());
					e.setText((round == 0 ? keys[f] : "typed") + s);
				}
				click(d, round == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			}
			for (int f = 0; f < n; f++)
				assertEquals(keys[f] + s, Glob.GetValue(a, keys[f]));
		}
	}

	@Test
	public void updateCheckOnStartIsSilentWhenEqualAndOffersADownloadThatIsRefused() throws Exception {
		Hosts.start();
		Activity a = start(com.qualarix.app.Login.class);
		// Start stores the relay address it got in netip, and with equal versions no dialog
		// follows.
		Hosts.until("netip stored", 10, () -> "127.0.0.1".equals(Glob.GetValue(a, "netip")));
		Hosts.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A different version on the host makes the mt start screen offer an update.
		Hosts.start("--version", "201301010000");
		Activity b = start(com.qualarix.mt.Login.class);
		Hosts.until("update offer", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(dialog("更新版本"), AlertDialog.BUTTON_POSITIVE);
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件即将更新，文件下载中", shadowOf(bar).getTitle().toString());
		Hosts.until("refusal", 10, () -> ShadowToast.showedToast("更新文件校验失败,请稍后重试"));
		// The host logs the download with its size, and stripping the non-digits leaves the byte
		// count.
		int size = Integer.parseInt(Hosts.logged("update download", 1).replaceAll("\\D", ""));
		assertEquals(size, bar.getMax());
		assertEquals(size, bar.getProgress());
		assertFalse(bar.isShowing());
		// The refused file is not kept, no installer is started and keep-screen-on is cleared
		// again.
		assertFalse(new File("/sdcard/update/QualaRix.apk").exists());
		assertNull(shadowOf(b).getNextStartedActivity());
		assertEquals(0, b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// an empty download is a failure, told on the bar; the screen may sleep again
		File empty = File.createTempFile("empty", ".apk");
		empty.deleteOnExit();
		Hosts.start("--version", "201301010000", "--apk", empty.getPath());
		ShadowAlertDialog.reset();
		Activity c = start(com.qualarix.mt.Login.class);
		Hosts.until("update offer", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(dialog("更新版本"), AlertDialog.BUTTON_POSITIVE);
		// The screen is kept on while the download runs.
		assertTrue((c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
		Hosts.until("failure", 20, () -> (c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
		assertEquals("网络连接失败!请稍后重试", shadowOf(failed).getMessage().toString());
		// The failed bar stays open with its message.
		assertTrue(failed.isShowing());
	}

	@Test
	public void onlineUpgradeFromTheSessionMenuSaysItIsTheNewest() {
		QualarixActivity q = session();
		menu(q, 0);
		// The toast appears at once; the answer comes later as a dialog.
		assertEquals("版本检测中,请稍后...", ShadowToast.getTextOfLatestToast());
		Hosts.until("answer", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("当前已经是最新版本,不需要更新!", shadowOf(dialog("更新提示!")).getMessage().toString());
		Hosts.endSession();
	}

	@Test
	public void workPictureTileShowsThePictureFullScreen() {
		Activity a = start(com.qualarix.mt.Login.class);
		tap(tiles(a), 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity w = Robolectric.buildActivity(com.qualarix.mt.workpicture.class, i).setup().get();
		assertTrue((w.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		View v = ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap shot = shot(v), pic = BitmapFactory.decodeResource(w.getResources(), R.drawable.workpicture);
		// The picture covers the view pixel for pixel from the top-left corner, sampled every 41
		// px across and 29 px down.
		assertTrue(v.getWidth() >= 800 && v.getHeight() >= 400);
		for (int x = 0; x < v.getWidth(); x += 41)
			for (int y = 0; y < v.getHeight(); y += 29)
				assertEquals(pic.getPixel(x, y), shot.getPixel(x, y));
	}
}

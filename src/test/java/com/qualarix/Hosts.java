package com.qualarix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.Permission;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIn;

/**
 * Test support: the in-process stand-in servers, waiting with the main looper running, and
 * System.exit turned into an exception.
 */
public class Hosts {
	static StandIn host;

	/** Starts the stand-in servers with these options, stopping those of an earlier call. */
	static StandIn start(String... args) {
		if (host != null)
			host.stop();
		host = StandIn.start(args);
		return host;
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	static void until(String what, double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in has printed a line containing the text. */
	static String logged(String text, double seconds) {
		String[] found = new String[1];
		until("host line " + text, seconds, () -> {
			synchronized (host.log) {
				for (String line : host.log)
					if (line.contains(text))
						found[0] = line;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** What System.exit throws while trapExit is in force. */
	static class Exit extends SecurityException {
		Exit() {
			super("System.exit");
		}
	}

	@SuppressWarnings("removal")
	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
	}

	/** Ends the running UDP session as a process exit would, so the next test starts afresh. */
	static void endSession() {
		if (host != null)
			host.stop(); // nothing it sends may wait in the client's socket for the next session
		host = null;
		UdpHelper.IsExitApp = true;
		sleep(3600); // listeners wake from their 3-second receive timeout (and 0.5 s pause) and stop
		drain();
		UdpHelper.IsExitApp = false; // as in a new process (the update check's parser stops while set)
		QualarixView.__view1 = null; // else the next update check saves netip in this session's context
		UdpHelper.__adress = null;
		UdpHelper.__svrport = -1;
		Fileblocks.__revscreenfileno = -1;
		UdpHelper.__recivescreenblocks.clear();
		QualarixView.__mapImgLastFileNo.clear();
		QualarixActivity.__loginname = QualarixActivity.__longinip = QualarixActivity.__loginpassword = null;
		Glob.isRestart = true; // QualarixActivity.onCreate clears the rest of the session state
	}

	/** Drops what an ended session left unread in the client's socket. */
	static void drain() {
		DatagramSocket udp = UdpHelper.GetDefUDP();
		try {
			udp.setSoTimeout(50);
			while (true)
				udp.receive(new DatagramPacket(new byte[2048], 2048));
		} catch (IOException e) {
			// nothing left
		} finally {
			try {
				udp.setSoTimeout(3000);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Draws the start screen (its tiles get their places there), then taps tile n (0 top-left … 3 bottom-right). */
	static void tile(Activity login, int n) {
		View v = ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = v.getWidth() * (n % 2 == 0 ? .25f : .75f), y = v.getHeight() * (n < 2 ? .25f : .75f);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The menu key, then the session menu's grid item with this caption. */
	static void menu(QualarixActivity a, String caption) {
		View decor = a.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++)
			if (caption.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"))) {
				grid.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no menu item " + caption);
	}
}

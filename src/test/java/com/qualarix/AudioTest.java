package com.qualarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Talk: the talk icon records and sends voice; voice from the host is played (soundPlay). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AudioTest {
	QualarixActivity act;

	@After
	public void end() {
		// Hosts.endSession stops the host and resets the static session fields, so each test
		// connects afresh.
		Hosts.endSession();
	}

	/** Saved host 127.0.0.1 / 123456, tile 2 (connect) of the given start screen, 连接. */
	void session(Class<? extends Activity> login) {
		Hosts.start();
		for (String[] kv : new String[][] { { "ipini", "127.0.0.1" }, { "pwdini", "123456" }, { "name", "me" } })
			Glob.WriteValue(RuntimeEnvironment.getApplication(), kv[0], kv[1]);
		Activity start = Robolectric.buildActivity(login).setup().get();
		View tiles = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// Drawing lays the tiles out first, so a touch 100 px from the left and bottom edges lands
		// on the bottom-left connect tile.
		tiles.draw(new Canvas(Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(tiles, MotionEvent.ACTION_DOWN, 100, tiles.getHeight() - 100);
		touch(tiles, MotionEvent.ACTION_UP, 100, tiles.getHeight() - 100);
		// Confirms the connect dialog; the session activity is then built from the intent the
		// start screen fired.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		act = Robolectric.buildActivity(QualarixActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		Hosts.logged("connect 1 from", 10);
	}

	/** The grid menu through the options menu, then the item with that caption. */
	void menu(String caption) {
		act.openOptionsMenu();
		// The menu dialog appears through the looper, so this polls for up to 2 seconds until the
		// grid exists.
		Hosts.until("grid menu", 2, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gridview) != null);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++)
			if (caption.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"))) {
				grid.performItemClick(null, i, i);
				break;
			}
		ShadowLooper.idleMainLooper();
	}

	/** Presses the dialog's positive button; its listener runs through the main looper. */
	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void icon(int action, float dx) {
		// dx moves the touch to the right of the icon's centre; 150 goes past the 100 px drag
		// limit checked below.
		touch(act.__view, action, SpeekIconHelper.rect.centerX() + dx, SpeekIconHelper.rect.centerY());
	}

	/** The host's typed command audio FILE, with the clip in a temporary file of that name. */
	static void send(String name, byte[] pcm) throws Exception {
		// Each call gets its own temporary directory, so different calls can reuse the same file
		// name. The host gets the full path, and its log line names only the file.
		File f = new File(Files.createTempDirectory("voice").toFile(), name);
		Files.write(f.toPath(), pcm);
		Hosts.host.command("audio " + f);
		Hosts.logged("audio " + name + ": ", 5);
	}

	@Test
	public void holdingTheTalkIconSendsRecordedVoice() {
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				reads.incrementAndGet();
				return 640; // a count the host can only have from this source
			}
		});
		session(com.qualarix.app.Login.class);
		menu("我要讲话"); // tab 11 in this start screen
		assertTrue(SpeekIconHelper.__show);

		icon(MotionEvent.ACTION_DOWN, 0);
		// Pressing the icon starts recording; a host line reporting 640 bytes from client 1 shows
		// that a recorded chunk arrived.
		Hosts.logged("audio 640 bytes from 1", 5);
		icon(MotionEvent.ACTION_MOVE, 150);
		icon(MotionEvent.ACTION_UP, 150);
		assertFalse("dragged over 100 px: hidden", SpeekIconHelper.__show);
		// The read count is sampled after 200 ms and again 300 ms later; an unchanged count shows
		// recording stopped on release.
		Hosts.sleep(200);
		int n = reads.get();
		Hosts.sleep(300);
		assertEquals("recording stops on release", n, reads.get());
		// The host's log is also written by its own threads, so it is read under its lock.
		synchronized (Hosts.host.log) {
			assertFalse("the drag is no mouse click on the PC", String.join("\n", Hosts.host.log).contains("mouse"));
		}
	}

	@Test
	public void voiceFromTheHostIsPlayedUnlessTalking() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Every byte written to any AudioTrack is appended here, in order.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
		byte[] pcm = new byte[3000];
		// The bytes follow a varying pattern (0, 7, 14, and so on, wrapping past 255), so a
		// dropped or reordered piece fails the byte comparison.
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);

		session(com.qualarix.meeting.Login.class);
		menu("我要讲话"); // tab 7: its box
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// The box dialog's view is the checkbox itself, ticked by default.
		CheckBox ch = (CheckBox) shadowOf(box).getView();
		assertEquals("我讲话时不播放声音", ch.getText().toString());
		assertTrue(ch.isChecked());
		ok(box);
		assertTrue(SpeekIconHelper.__show);

		send("a.pcm", pcm);
		// The clip is played in full when 3000 bytes, the clip's length, have reached the track.
		Hosts.until("clip played", 5, () -> played.size() == pcm.length);
		assertArrayEquals(pcm, played.toByteArray());

		icon(MotionEvent.ACTION_DOWN, 0); // held, box ticked: dropped
		send("b.pcm", pcm);
		Hosts.sleep(300);
		icon(MotionEvent.ACTION_UP, 0);
		// Still 3000 bytes: the second clip was dropped while the icon was held with the box
		// ticked.
		assertEquals(pcm.length, played.size());
		assertTrue("a short press keeps the icon", SpeekIconHelper.__show);

		menu("我要讲话"); // untick: played while talking
		box = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(box).getView()).setChecked(false);
		ok(box);
		icon(MotionEvent.ACTION_DOWN, 0);
		send("c.pcm", pcm);
		// 6000 bytes means the third clip played even though the user was talking.
		Hosts.until("clip played while talking", 5, () -> played.size() == 2 * pcm.length);
		icon(MotionEvent.ACTION_UP, 0);
	}
}

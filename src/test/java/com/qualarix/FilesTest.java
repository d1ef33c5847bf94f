package com.qualarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualarix.meeting.Login;
import com.qualarix.meeting.filelist;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

/** The meeting's shared files, their download, and files the host pushes during a session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FilesTest {
	static final File DOWN = new File("/sdcard/PCmoblieDown");
	final List<File> made = new ArrayList<>();
	boolean inSession;

	@After
	public void tidy() {
		// Deleting in reverse order removes the files before the directories that hold them,
		// because dir() is added to made before the files inside it.
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
		if (inSession)
			Hosts.endSession();
	}

	Path dir() throws Exception {
		Path dir = Files.createTempDirectory("files");
		made.add(dir.toFile());
		return dir;
	}

	/** A file of random bytes in dir; it and its copy in /sdcard/PCmoblieDown are removed after the test. */
	byte[] file(Path dir, String name, int size) throws Exception {
		byte[] b = new byte[size];
		// Seeding the generator with the size makes the bytes the same for any given size.
		new Random(size).nextBytes(b);
		Files.write(dir.resolve(name), b);
		made.add(dir.resolve(name).toFile());
		made.add(new File(DOWN, name));
		return b;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The meeting start screen; its file tile first asks for the settings, which are saved. */
	static Login meeting() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Tile 3 is the file tile. With no settings saved, it shows the settings dialog instead of
		// starting an activity.
		Hosts.tile(login, 3);
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统设置", shadowOf(set).getTitle().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		((EditText) set.findViewById(R.id.EditTextName)).setText("tester");
		((EditText) set.findViewById(R.id.EditTextIP)).setText("127.0.0.1");
		((EditText) set.findViewById(R.id.EditTextPwd)).setText("123456");
		set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save listener runs through the main looper.
		idle();
		return login;
	}

	/** A session with the host through the connect tile. */
	QualarixActivity session() {
		Login login = meeting();
		Hosts.tile(login, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		inSession = true;
		QualarixActivity qa = Robolectric.buildActivity(QualarixActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		Hosts.logged("connect ", 20); // not before: a new session may first read what the last host left in the socket
		// Being connected also requires the id the server assigned, which is above 0.
		Hosts.until("connected", 20, () -> QualarixView.IsConnected && UdpHelper.__myidofserver > 0);
		return qa;
	}

	static filelist open(Activity from, int rows) {
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(filelist.class.getName(), in.getComponent().getClassName());
		filelist list = Robolectric.buildActivity(filelist.class, in).setup().get();
		// The list loads on a worker thread, so this polls until the adapter exists and holds the
		// expected number of rows.
		Hosts.until(rows + " rows", 10, () -> list(list).getAdapter() != null && list(list).getCount() == rows);
		return list;
	}

	static ListView list(filelist l) {
		return (ListView) l.findViewById(R.id.ListViewfile);
	}

	static View row(filelist l, int i) {
		// Builds a fresh row view from the adapter each time, so checks see the current data.
		return list(l).getAdapter().getView(i, null, list(l));
	}

	static int icon(View row, int id) {
		ImageView v = (ImageView) row.findViewById(id);
		// Returns 0 for an empty ImageView, matching the 0 that filelist stores for a file not yet
		// downloaded; otherwise returns the drawable's resource id.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void meetingTileListsAndDownloadsTheHostFiles() throws Exception {
		Path dir = dir();
		// Rows are expected in this order. icons pairs each name with the icon GetIcon should
		// pick, with data.bin getting the generic file icon.
		String[] names = { "agenda.doc", "app.apk", "budget.xls", "clip.mp4", "data.bin", "notes.txt", "pack.zip",
				"photo.jpg", "song.mp3" };
		int[] icons = { R.drawable.doc, R.drawable.apk, R.drawable.excel, R.drawable.vedio, R.drawable.file,
				R.drawable.txt, R.drawable.rar, R.drawable.image, R.drawable.music };
		for (String n : names)
			if (!n.equals("notes.txt"))
				file(dir, n, 10);
		// notes.txt is 50000 bytes while the others are 10. Any earlier download copy is removed
		// so that row 5 starts without the mark.
		byte[] notes = file(dir, "notes.txt", 50000);
		new File(DOWN, "notes.txt").delete();
		Hosts.start("--files", dir.toString());
		Login login = meeting();
		Hosts.tile(login, 3);
		filelist l = open(login, names.length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) row(l, i).findViewById(R.id.TextView01item)).getText().toString());
			assertEquals(names[i], icons[i], icon(row(l, i), R.id.ImageView01item));
			assertEquals(0, icon(row(l, i), R.id.Imageisdown));
		}

		// Row 5 is notes.txt. With no copy on the device, the tap offers a fresh download.
		list(l).performItemClick(row(l, 5), 5, 5);
		AlertDialog down = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载文件", shadowOf(down).getTitle().toString());
		down.findViewById(R.id.Button01).performClick();
		File got = new File(DOWN, "notes.txt");
		Hosts.until("download", 15, () -> icon(row(l, 5), R.id.Imageisdown) == R.drawable.downsuccess);
		assertArrayEquals(notes, Files.readAllBytes(got.toPath()));
		Intent view = shadowOf(l).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + got.getPath() + " text/plain", view.getData() + " " + view.getType());

		// Now that a copy exists, the same tap offers re-download, open or cancel.
		list(l).performItemClick(row(l, 5), 5, 5);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重新下载文件", shadowOf(again).getTitle().toString());
		assertEquals("重新下载", ((Button) again.findViewById(R.id.Button001)).getText().toString());
		assertEquals("打开", ((Button) again.findViewById(R.id.Button002)).getText().toString());
		assertEquals("取消", ((Button) again.findViewById(R.id.Button003)).getText().toString());
		again.findViewById(R.id.Button002).performClick();
		assertEquals(view.toUri(0), shadowOf(l).getNextStartedActivity().toUri(0)); // 打开 opens it alike
		again.findViewById(R.id.Button003).performClick();
		assertFalse(again.isShowing());

		// A file added on the host appears after a refresh. slides.ppt lands at index 8, after
		// photo.jpg and before song.mp3.
		file(dir, "slides.ppt", 10);
		l.findViewById(R.id.refreshbtn).performClick();
		Hosts.until("refreshed list", 10, () -> list(l).getCount() == names.length + 1);
		assertEquals(R.drawable.ppt, icon(row(l, 8), R.id.ImageView01item));
	}

	@Test
	public void sessionMenuOpensTheFileList() throws Exception {
		Path dir = dir();
		file(dir, "agenda.doc", 10);
		file(dir, "notes.txt", 10);
		Hosts.start("--files", dir.toString());
		QualarixActivity qa = session();
		qa.openOptionsMenu();
		idle();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridview);
		// Grid item 2 is the file list entry.
		assertEquals("文件列表", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.item_text)).getText());
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		filelist l = open(qa, 2);
		// The host's two files are listed in name order, so notes.txt is row 1.
		assertEquals("notes.txt", ((TextView) row(l, 1).findViewById(R.id.TextView01item)).getText().toString());
	}

	@Test
	public void filesPushedByTheHostArriveWhole() throws Exception {
		Path dir = dir();
		byte[] a = file(dir, "pushed-a.bin", 150 * 1024), b = file(dir, "pushed-b.bin", 70 * 1024);
		StandIn host = Hosts.start();
		session();
		for (String name : new String[] { "pushed-a.bin", "pushed-b.bin" }) {
			host.command("push " + dir.resolve(name));
			// Each push must finish with ok before the next one starts, so the two files never
			// overlap.
			assertTrue(Hosts.logged("push " + name + " -> ", 60).contains(": ok, "));
			Hosts.until("toast", 5, () -> ("接收文件 " + name + ": 100%").equals(ShadowToast.getTextOfLatestToast()));
		}
		assertArrayEquals(a, Files.readAllBytes(new File(DOWN, "pushed-a.bin").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(DOWN, "pushed-b.bin").toPath()));
		for (String shown : new String[] { "pushed-a.bin: 42%", "pushed-a.bin: 84%", "pushed-b.bin: 91%" })
			assertTrue(shown, ShadowToast.showedToast("接收文件 " + shown));
	}

	/** A type-2 block of file 7 as the host sends it: the 9-byte header, then 3 data bytes. */
	static byte[] block(int no, int count, char fill) {
		// The header follows Fileblock's layout: type 2, file 7, try 0, then the block number and
		// the block count, each little-endian in two bytes, then both screen fields as 0. For
		// example, block 299 gives the bytes 43, 1.
		byte[] b = { 2, 7, 0, (byte) no, (byte) (no >> 8), (byte) count, (byte) (count >> 8), 0, 0, 0, 0, 0 };
		Arrays.fill(b, 9, 12, (byte) fill);
		return b;
	}

	@Test
	public void missingFileBlocksAreReportedAsRanges() {
		UdpHelper.IsExitApp = false; // as in a session; an earlier test may have ended one
		Fileblocks blocks = new Fileblocks();
		// Adds blocks 5 to 7, 9 to 255 and 299, leaving 0 to 4, 8 and 256 to 298 missing before
		// blocks 0 and 1 are added below.
		for (int no = 299; no >= 0; no--)
			if (no > 4 && no != 8 && (no < 256 || no == 299))
				blocks.AddSvrFileBits(block(no, 300, 'x'), 12);
		blocks.AddSvrFileBits(block(0, 300, 'x'), 12); // a block sent again is held once
		blocks.AddSvrFileBits(block(1, 300, 'x'), 12);
		// Missing numbers come back as comma-terminated ranges, with a lone block given as just
		// its number.
		assertEquals("2-4,8,256-298,", blocks.CalSvrFileBlocks(300));
		for (int no = 2; no < 299; no++)
			blocks.AddSvrFileBits(block(no, 300, 'x'), 12);
		// The result is null once all 300 blocks are held.
		assertNull(blocks.CalSvrFileBlocks(300));
	}

	@Test
	public void savedChunksMakeOneFileInBlockOrder() throws Exception {
		File f = new File(DOWN, "chunks.bin");
		made.add(f);
		DOWN.mkdirs();
		// A stale file of that name must be replaced by the first chunk, not appended to.
		Files.write(f.toPath(), "old".getBytes());
		Fileblocks blocks = new Fileblocks();
		// Blocks added out of order are still written in block order, giving aaa before bbb.
		blocks.AddSvrFileBits(block(1, 2, 'b'), 12);
		blocks.AddSvrFileBits(block(0, 2, 'a'), 12);
		assertTrue(blocks.SaveToFile("chunks.bin", true, false, "t1")); // the first chunk starts the file anew
		assertFalse(blocks.SaveToFile("chunks.bin", true, false, "t1")); // the same chunk again is not written
		assertEquals("aaabbb", new String(Files.readAllBytes(f.toPath())));
		// Empties the held blocks so the next chunk can start again at its block 0.
		blocks.deleteAll();
		blocks.AddSvrFileBits(block(0, 1, 'c'), 12);
		assertTrue(blocks.SaveToFile("chunks.bin", false, true, "t2")); // appended, then closed
		assertNull(blocks.__downstream);
		assertEquals("aaabbbccc", new String(Files.readAllBytes(f.toPath())));
	}
}

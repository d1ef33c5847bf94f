package com.qualarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A UDP session's grid menu (colour, monitors, exit, people and chat), the messages the host starts
 * (chat, vote, reconnect) and the buy text, each session started from a start screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SessionMenuTest {
	static final String BUY = "您使用的是试用版本，还可以使用%d天。\n\n如需继续使用，请购买正式版本。";

	@Before
	public void freshProcess() {
		Glob.__showbuymsg = true; // meeting and mt clear it for the rest of the process
	}

	@After
	public void endSession() {
		if (System.getSecurityManager() != null)
			System.setSecurityManager(null); // the test JVM must still end
		Hosts.endSession();
	}

	/** App flavour: buy text, colour, monitors, back key and 退出. */
	@Test
	public void appMenuColourMonitorsAndExit() throws Exception {
		Hosts.start("--udp-host", "0"); // the host program is not up yet
		Activity login = Robolectric.buildActivity(com.qualarix.app.Login.class).setup().get();
		settings(login, new int[] { R.id.EditTextIP, R.id.EditTextPwd }, "127.0.0.1", "123456");
		Hosts.tile(login, 2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		QualarixActivity a = launched(login);
		try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8012))) { // the host's port
			pc.setSoTimeout(10000);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			pc.receive(p);
			String m = new String(p.getData(), 1, p.getLength() - 1, StandardCharsets.UTF_16BE);
			assertTrue(m, m.contains("connectiondirect") && m.contains("\npassword=" + UdpHelper.GenLicCode("123456") + "\n"));
			assertFalse("the password in clear", m.contains("123456"));
		}
		Hosts.menu(a, "多显示器"); // no monitor count from the host yet: one entry
		assertEquals(1, dialog().getListView().getCount());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		Hosts.start("--monitors", "2", "--color", "3", "--days", "7");
		screen(a);
		AlertDialog buy = dialog();
		assertEquals("购买提示", shadowOf(buy).getTitle());
		assertEquals(String.format(BUY, 7), shadowOf(buy).getMessage());
		click(buy, AlertDialog.BUTTON_POSITIVE);

		// the host's code 3 (8-bit colour) is preselected, and OK without a tap keeps it
		Hosts.menu(a, "色彩设置");
		assertEquals(2, dialog().getListView().getCheckedItemPosition());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("setcolor 1 3", 5);
		Hosts.menu(a, "色彩设置");
		AlertDialog colour = dialog();
		shadowOf(colour.getListView()).performItemClick(3); // 8位灰度, code 1
		click(colour, AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("setcolor 1 1", 5);
		assertEquals("1", Glob.GetValue(a, "colorindex"));

		Hosts.menu(a, "多显示器");
		AlertDialog monitors = dialog();
		ListView list = monitors.getListView();
		assertEquals(2, list.getCount());
		assertEquals("显示器2", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(0);
		click(monitors, AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("monitor 0 from 1", 5);

		// back asks first; 取消 keeps the session
		View decor = a.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("退出确认", shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(QualarixView.IsConnected);
		assertFalse(a.isFinishing());

		Hosts.menu(a, "退出");
		AlertDialog confirm = dialog();
		assertEquals("确实要退出程序吗？", shadowOf(confirm).getMessage());
		Hosts.trapExit();
		assertThrows(Hosts.Exit.class, () -> click(confirm, AlertDialog.BUTTON_POSITIVE));
		Hosts.logged("close 1", 5);
	}

	/** Meeting flavour: no buy text; 在线人员 and a chat with the host. */
	@Test
	public void meetingPeopleAndChat() {
		Hosts.start("--days", "5");
		Activity login = Robolectric.buildActivity(com.qualarix.meeting.Login.class).setup().get();
		settings(login, new int[] { R.id.EditTextName, R.id.EditTextIP, R.id.EditTextPwd }, "张三(财务)", "127.0.0.1", "123456");
		QualarixActivity a = connect(login);
		assertNoBuyText();

		ListView people = people(a);
		assertEquals(2, people.getCount());
		assertEquals("服务主机(PC电脑)", row(people, 0).get("name"));
		assertEquals("127.0.0.1(8012)", row(people, 0).get("ip"));
		assertEquals("(*)张三(财务)(1)", row(people, 1).get("name")); // the id is the last bracket
		shadowOf(people).performItemClick(1);
		assertEquals("不能和自己会话!", ShadowToast.getTextOfLatestToast());
		shadowOf(people).performItemClick(0);
		assertEquals("与 服务主机 对话", shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("消息不能为空!", ShadowToast.getTextOfLatestToast());

		shadowOf(people(a)).performItemClick(0);
		AlertDialog chat = dialog();
		((EditText) chat.findViewById(R.id.msgTxt)).setText("会议几点开始");
		click(chat, AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("chat from 1: 会议几点开始", 5);
		assertEquals("发送成功!", ShadowToast.getTextOfLatestToast());
	}

	/** Mt flavour through the relay: no buy text; the host's chat, vote, vote end and reconnect. */
	@Test
	public void mtHostMessagesAndReconnect() throws Exception {
		Hosts.start("--account", "demo@mail.example:PASSWORD_PLACEHOLDER", "--days", "3");
		Activity login = Robolectric.buildActivity(com.qualarix.mt.Login.class).setup().get();
		Hosts.until("the relay address from the update check", 10, () -> !Glob.GetValue(login, "netip").isEmpty());
		QualarixActivity a = connect(login);
		assertNoBuyText();

		Hosts.host.command("chat 请大家发言");
		Hosts.until("the chat dialog", 5, () -> "收到 会议主持人 的消息：".equals(shadowOf(dialog()).getTitle()));
		AlertDialog reply = dialog();
		assertEquals("请大家发言", shadowOf(reply).getMessage());
		try (DatagramSocket peer = new DatagramSocket()) { // a user's message comes before the answer
			byte[] b = "1~Chatmsg~hello".getBytes(StandardCharsets.US_ASCII);
			peer.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", UdpHelper.__myport)));
		}
		Hosts.until("the user's chat dialog", 5, () -> dialog() != reply);
		((EditText) reply.findViewById(R.id.msgTxt)).setText("同意");
		click(reply, AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("chat from 1: 同意", 5);

		Hosts.host.command("vote 选组长 张三 李四");
		Hosts.until("the vote dialog", 5, () -> "选组长".equals(shadowOf(dialog()).getTitle()));
		AlertDialog vote = dialog();
		shadowOf(vote.getListView()).performItemClick(1);
		click(vote, AlertDialog.BUTTON_POSITIVE);
		Hosts.logged("vote 1 answer 1 (李四) from 1", 5);
		Hosts.host.command("vote 地点 北京 上海");
		Hosts.until("the second vote", 5, () -> "地点".equals(shadowOf(dialog()).getTitle()));
		AlertDialog open = dialog();
		Hosts.host.command("endvote");
		Hosts.until("the vote closed", 5, () -> !open.isShowing());
		assertEquals("表决已结束!", ShadowToast.getTextOfLatestToast());

		// type 5: the host moves the session to a host with another password
		Hosts.host.command("reconnect 127.0.0.1 654321");
		Hosts.start("--password", "654321");
		screen(launched(login));
		Hosts.logged("connect 1 from 127.0.0.1:8015", 20);
		assertTrue(a.isFinishing());
		Hosts.until("the new view fitted to the host", 10, () -> UdpHelper.__viewwidth == 640 && UdpHelper.__viewleft == 80);
	}

	// ---- as the user does it

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/** Tile 1: types the values into the settings dialog and saves. */
	static void settings(Activity login, int[] fields, String... values) {
		Hosts.tile(login, 1);
		AlertDialog d = dialog();
		for (int i = 0; i < fields.length; i++)
			((EditText) d.findViewById(fields[i])).setText(values[i]);
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** Tile 2 and its confirmation. */
	static QualarixActivity connect(Activity login) {
		Hosts.tile(login, 2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		return screen(launched(login));
	}

	/** Runs the QualarixActivity the program started. */
	static QualarixActivity launched(Activity login) {
		Intent[] next = new Intent[1];
		Hosts.until("the session activity", 10, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(QualarixActivity.class, next[0]).setup().get();
	}

	/** Waits for the host's screen message. */
	static QualarixActivity screen(QualarixActivity a) {
		Hosts.until("the host's screen message", 20, () -> a.__view.__viewonly != null);
		return a;
	}

	static ListView people(QualarixActivity a) {
		Hosts.menu(a, "在线人员");
		return dialog().findViewById(R.id.listCity);
	}

	static Map<?, ?> row(ListView list, int i) {
		return (Map<?, ?>) list.getItemAtPosition(i);
	}

	static void assertNoBuyText() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("buy text shown", String.valueOf(shadowOf(d).getTitle()).contains("购买"));
	}
}

/*
 * Sends text datagrams to a server over a shared UDP socket and runs a small numbered
 * acknowledgement protocol on top of them. Each outgoing request gets a rising number in a
 * "waitbakmsgno" or "waitbakmsg" header, and the sender then polls __recivedmsg, which
 * AutoSaveBackMsg fills when a reply carrying "bakmsgno" arrives. For messages coming the other
 * way, AutoBakOKAndAskForBreak acknowledges them and flags repeats, and AutoBackMsgToSvr returns a
 * result. GetDefUDP must create the socket, and SetSvrInfo or ConnRequestFromSvr must set the
 * address, before the short send overloads can succeed.
 */
package com.qualarix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Hashtable;

public class UdpHelper
{
	public static boolean __BusyForProcessSendAllMsg = false;
	public static boolean IsExitApp = false;
	public static int __myport = 8015;
	private static DatagramSocket __udp = null;
	public static InetSocketAddress __adress = null;
	public static int perblockonelineonscreen = 8;
	public static int RemoteWidthInPixel = 1000, RemoteHeightInPixel = 750;
	public static int __myidofserver = -1;// 分配的服务器连接id
	public static Fileblocks __recivescreenblocks = new Fileblocks();
	public static int __screenwidth = 120, __screenheight = 90;
	public static int __viewwidth = 120, __viewheight = 90;
	static public boolean __keyviewsale = true;
	public static int __viewleft = 0, __viewtop = 0;

	// 在线用户列表中按ID查找用户信息(以";"分隔记录,以","分隔字段,第4个字段为ID)
	static String GetUserInfoByID(int ID)
	{
		// A list with commas but no ";" is treated as a single record and returned without
		// checking its ID. Otherwise, the last record whose fourth field matches wins. A
		// non-numeric fourth field makes parseInt throw NumberFormatException.
		String userInfo = null;
		if (QualarixView.__view1.QueryUserOnline().contains(","))
		{
			if (QualarixView.__view1.QueryUserOnline().contains(";"))
			{
				for (String record : QualarixView.__view1.QueryUserOnline().split(";"))
				{
					String[] str = record.split(",");
					if (str.length > 3 && ID == Integer.parseInt(str[3]))
					{
						userInfo = record;
					}
				}
				return userInfo;
			}
			userInfo = QualarixView.__view1.QueryUserOnline();
		}
		return userInfo;
	}

	public static boolean islargscreen()
	{
		// Only sizes strictly above 1024x768 on either axis count, so exactly 1024x768 is not
		// large.
		if (__screenwidth > 1024 || __screenheight > 768)
			return true;
		return false;
	}

	public static int __svrport = -1;
	public static String __netip = "203.0.113.19";// 网络地址
	static String __svraddressip = null, __username = null, __password = null;
	public static boolean __viewonly = false;

	static public void SetSvrInfo(String ip, int port)
	{
		// Clearing the address makes every send that relies on __adress return false.
		if (ip == null || port < 0)
		{
			__adress = null;
		}
		else
		{
			__adress = new InetSocketAddress(ip, port);
		}
	}

	public static DatagramSocket CreateUDP(int port)
	{
		DatagramSocket udp = null;
		try
		{
			udp = new DatagramSocket(port);
			// Sets a 3 s timeout, so a blocking receive on this socket fails instead of waiting
			// forever.
			udp.setSoTimeout(3000);// 注册收包硬超时
		}
		catch (SocketException e)
		{
			System.out.print(String.format("error when CreateUDP:%d", port));
			udp = null;
		}
		return udp;
	}

	/**
	 * Synchronized so concurrent callers share one socket; if binding __myport fails it returns
	 * null, and the next call tries again.
	 */
	static synchronized public DatagramSocket GetDefUDP()
	{
		if (null == __udp)
		{
			try
			{
				__udp = new DatagramSocket(__myport);
				__udp.setSoTimeout(3000);// 注册收包硬超时
			}
			catch (SocketException e)
			{
				System.out.print(String.format("error when CreateUDP:%d", __myport));
				__udp = null;
			}
		}
		return __udp;
	}

	/**
	 * Replies to the host and port the given packet came from.
	 */
	public static boolean SendMsg(DatagramSocket udp, DatagramPacket pack, String msg)
	{
		boolean ok = false;
		if (null != pack)
		{
			InetAddress inetaddress = pack.getAddress();
			if (null != inetaddress)
			{
				String remoteip = inetaddress.getHostAddress();
				if (null != remoteip)
				{
					int remoteport = pack.getPort();
					InetSocketAddress msgaddress = new InetSocketAddress(remoteip, remoteport);
					ok = SendMsg(udp, msgaddress, msg);
				}
			}
		}
		return ok;
	}

	public static boolean SendMsg(String msg)
	{
		// Uses __udp directly rather than GetDefUDP, so this returns false until the socket has
		// been created.
		return SendMsg(__udp, __adress, msg);
	}

	public static boolean SendMsg(DatagramSocket udp, InetSocketAddress adress, String msg)
	{
		// getBytes with no argument encodes with the platform default charset.
		return SendMsg(udp, adress, msg.getBytes());
	}

	public static boolean SendMsg(DatagramSocket udp, String remoteip, int remoteport, String msg)
	{
		return SendMsg(udp, new InetSocketAddress(remoteip, remoteport), msg.getBytes());
	}

	public static boolean SendMsgAsUnicode(DatagramSocket udp, InetSocketAddress adress, String msg)
	{
		boolean ok = false;
		try
		{
			// Java's "unicode" charset writes UTF-16 with a two-byte byte-order mark first.
			byte[] bytes = ("\n\n" + msg).getBytes("unicode");// IMPORTANT: should add "\n\n" at head
			int len = bytes.length;
			byte[] packet = new byte[len + 2];
			for (int i = 0; i < len + 2; i++)
			{
				packet[i] = 0;
			}
			// Copies every byte after the byte-order mark one slot later, leaving room for the
			// type byte. For example, msg "a" encodes to 8 bytes and builds a 10-byte packet: byte
			// 0 is 3, bytes 1 to 6 are the three characters, and the rest stay zero.
			for (int i = 0; i < (len - 1) / 2; i++)
			{
				packet[2 * i + 0 + 1] = bytes[2 * i + 0 + 2];
				packet[2 * i + 1 + 1] = bytes[2 * i + 1 + 2];

			}
			packet[0] = 3;
			ok = SendMsg(udp, adress, packet);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return ok;
	}

	public static boolean SendMsg(DatagramSocket udp, InetSocketAddress adress, byte[] bytes)
	{
		boolean ok = false;
		// Null or empty input is rejected without sending, and send errors are printed, so the
		// result is false in both cases.
		if (null != udp && null != adress && null != bytes && bytes.length != 0)
		{
			try
			{
				DatagramPacket datapack = new DatagramPacket(bytes, bytes.length, adress);
				udp.send(datapack);
				ok = true;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return ok;
	}


	/**
	 * Builds a key of ten hex digits split by a dash after the fourth, in the form XXXX-XXXXXX.
	 * Each accumulator starts from one character of the fixed seed and mixes in every input
	 * character, plus its half-index partner and both loop indices. It is reduced mod 199 at each
	 * step and then mod 16 to give one digit.
	 */
	public static String GenLicCode(String ssrc)
	{
		String buffer = "AHCIJEFOUG";
		int buf[] = new int[11];
		for (int i = 0; i < 10; i++)
		{
			buf[i] = buffer.charAt(i);
		}
		int n = ssrc.length();
		for (int i = 0; i < 10 && !IsExitApp; i++)
		{
			for (int j = 0; j < n && !IsExitApp; j++)
			{
				buf[i] += ssrc.charAt(j);
				buf[i] += ssrc.charAt(j / 2);
				buf[i] += i;
				buf[i] += j;
				buf[i] %= 199;
			}
		}
		String sText = "";
		for (int i = 0; i < 10 && !IsExitApp; i++)
		{
			buf[i] %= 16;
			String ss = String.format("%X", buf[i]);
			sText += ss;
		}

		sText = new StringBuilder(sText).insert(4, '-').toString();

		return sText;
	}

	/**
	 * Both separators are regular expressions, because String.split treats them so. Parts without
	 * split2 are skipped, extra fields after the second are ignored, and later keys overwrite
	 * earlier ones. For example, "a=1\nb=2\nc=" split on "\n" and "=" gives {a=1, b=2}; "c="
	 * splits to just "c", so it has no value and is dropped.
	 */
	public static Hashtable<String, String> GetNameValueCollection(String strMsg, String split1, String split2)
	{
		Hashtable<String, String> values = new Hashtable<String, String>();
		String key = null, value = null;

		if (strMsg != "")
		{
			String[] ss1 = strMsg.split(split1);
			for (int i = 0; i < ss1.length && !IsExitApp; i++)
			{
				if (ss1[i] == null || ss1[i].contains(split2) == false)
				{
					continue;
				}

				String[] ss2 = ss1[i].split(split2);
				int len = ss2.length;
				key = null;
				value = null;
				if (len >= 2)
				{
					value = ss2[1];
				}
				if (len >= 1)
				{
					key = ss2[0];
				}

				if (key != null && value != null)
				{
					values.put(key, value);
				}
			}
		}

		return values;
	}

	/**
	 * __msgno numbers outgoing requests; each request waits up to __msgsendtrycount sends.
	 */
	static int __msgno = 0, __msgsendtrycount = 6;
	static Hashtable<Integer, Object> __recivedmsgstate = new Hashtable<Integer, Object>();
	static Hashtable<Integer, String> __recivedmsg = new Hashtable<Integer, String>();

	static public void ClearMsgState()
	{
		__msgno = 0;
		__recivedmsgstate.clear();
		__recivedmsg.clear();
	}

	public static void AutoSaveBackMsg(Hashtable<String, String> cols)
	{
		// Stores the peer's reply under its number so the waiting send loop can find it; an empty
		// "bakmsg" is stored as "1". Parsing errors are swallowed. Entries 21 to 100 numbers older
		// are dropped to keep the table small.
		String mymsgno = cols.get("bakmsgno");
		if (mymsgno == null || mymsgno.length() == 0)
			return;
		try
		{
			int msgno = Integer.parseInt(mymsgno);
			mymsgno = cols.get("bakmsg");
			if (null != mymsgno && mymsgno.length() > 0)
			{
				// 清理之前的消息结果
				for (int i = msgno - 100; i < msgno - 20 && !IsExitApp; i++)
				{
					if (i < 0)
						continue;
					__recivedmsg.remove(i);
				}
				__recivedmsg.put(msgno, mymsgno);
			}
			else
				__recivedmsg.put(msgno, "1"); // a plain acknowledgement
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Always acknowledges with "bakmsgno=N" first, so the sender stops resending even when this
	 * copy is a repeat. It returns true only if N was already recorded, which tells the caller to
	 * skip the duplicate.
	 */
	public static boolean AutoBakOKAndAskForBreak(DatagramSocket udp, String addressip, int port, Hashtable<String, String> cols)
	{
		boolean mustbreak = false;
		String mymsgno = cols.get("waitbakmsgno");
		if (mymsgno == null || mymsgno.length() == 0)
			return mustbreak;
		try
		{
			int msgno = Integer.parseInt(mymsgno);
			// 返回成功收到消息
			String s = "bakmsgno=" + mymsgno;
			SendMsg(udp, addressip, port, s);
			// 判断是否是重复收到的消息，如果是提示停止
			if (__recivedmsgstate.get(msgno) == null)
			{
				for (int i = msgno - 200; i < msgno - 20 && !IsExitApp; i++)
				{
					if (i < 0)
						continue;
					__recivedmsgstate.remove(i);
				}
				__recivedmsgstate.put(msgno, true);
			}
			else
			{
				mustbreak = true;
			}
		}
		catch (Exception e)
		{
		}
		return mustbreak;
	}

	public static boolean SendMsgToServerAndWaitOK(String req, boolean embed, boolean showunicodemsg)
	{
		return SendMsgToServerAndWaitOK(__udp, req, embed, showunicodemsg);
	}

	public static boolean SendMsgToServerAndWaitOK(String req)
	{
		return SendMsgToServerAndWaitOK(__udp, req, true, false);
	}

	public static boolean SendMsgToServerAndWaitOK(DatagramSocket udp, String req, boolean embed, boolean showunicodemsg)
	{
		return SendMsgToServerAndWaitOK(udp, __adress, req, embed, showunicodemsg);
	}

	/**
	 * Sends up to __msgsendtrycount times, about 6. After each send it polls 100 times with 1 ms
	 * sleeps, so it waits at least 100 ms per try. It returns true as soon as AutoSaveBackMsg has
	 * stored any reply for this number. The header line is followed by a blank line before req.
	 */
	public static boolean SendMsgToServerAndWaitOK(DatagramSocket udp, InetSocketAddress netadress, String req, boolean embed, boolean showunicodemsg)
	{
		if (null != udp)
		{
			__msgno++;
			int sendmsgno = __msgno;
			__recivedmsg.remove(sendmsgno);// 重置状态
			String s, cmd = String.format("waitbakmsgno=%d\n", sendmsgno);
			s = cmd + "\n" + req;
			int errcount = 0;
			for (int i = 0; i < __msgsendtrycount && !IsExitApp; i++)
			{
				try
				{
					UdpHelper.SendMsg(udp, netadress, s);
				}
				catch (Exception e)
				{
					errcount++;
				}
				// SendMsg catches its own socket errors, so the retry loop ends mainly by running
				// out of tries.
				if (errcount > 6)
				{
					return false;
				}
				// 等待结果信息,接收到结果信息？
				for (int j = 0; j < 100 && !IsExitApp; j++)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					String ovalue = __recivedmsg.get(sendmsgno);
					if (null != ovalue)
					{
						// 清理之前的消息结果
						for (int k = sendmsgno - 200; k < sendmsgno - 20; k++)
						{
							if (k < 0)
								continue;
							__recivedmsg.remove(k);
						}
						// Removes the answered entry so a later request reusing the table starts
						// clean.
						__recivedmsg.remove(sendmsgno);
						return true;
					}
				}
			}
		}

		return false;
	}

	// 等待服务器返回结果消息
	public static String SendMsgToServerAndWaitBack(DatagramSocket udp, String addressip, int port, String req, boolean embed)
	{
		__msgno++;
		int msgno = __msgno;
		__recivedmsg.remove(msgno);// 重置状态
		String s, cmd = String.format("waitbakmsg=%d\n", msgno);
		s = cmd + req;
		int errcount = 0;
		for (int i = 0; i < __msgsendtrycount && !IsExitApp; i++)
		{
			try
			{
				UdpHelper.SendMsg(udp, addressip, port, s);
			}
			catch (Exception e)
			{
				errcount++;
			}
			if (errcount > 6)
			{
				return "";
			}
			// 等待结果信息,接收到结果信息？
			for (int j = 0; j < 100 && !IsExitApp; j++)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				String ovalue = __recivedmsg.get(msgno);
				if (null != ovalue)
				{
					// 清理之前的消息结果
					for (int k = msgno - 200; k < msgno - 20; k++)
					{
						if (k < 0)
							continue;
						__recivedmsg.remove(k);
					}
					__recivedmsg.remove(msgno);
					return ovalue;
				}
			}
		}
		return "";
	}

	/**
	 * Same as the overload above, but sends to a ready-made socket address.
	 */
	public static String SendMsgToServerAndWaitBack(DatagramSocket udp, InetSocketAddress netadress, String req, boolean embed)
	{
		__msgno++;
		int msgno = __msgno;
		__recivedmsg.remove(msgno);// 重置状态
		String s, cmd = String.format("waitbakmsg=%d\n", msgno);
		s = cmd + req;
		int errcount = 0;
		for (int i = 0; i < __msgsendtrycount && !IsExitApp; i++)
		{
			try
			{
				UdpHelper.SendMsg(udp, netadress, s);
			}
			catch (Exception e)
			{
				errcount++;
			}
			if (errcount > 6)
			{
				return "";
			}
			// 等待结果信息,接收到结果信息？
			for (int j = 0; j < 100 && !IsExitApp; j++)
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				String ovalue = __recivedmsg.get(msgno);
				if (null != ovalue)
				{
					// 清理之前的消息结果
					for (int k = msgno - 200; k < msgno - 20; k++)
					{
						if (k < 0)
							continue;
						__recivedmsg.remove(k);
					}
					__recivedmsg.remove(msgno);
					return ovalue;
				}
			}
		}
		return "";
	}

	/**
	 * Answers a "waitbakmsg" request with the matching "bakmsgno" and the result text. It returns
	 * false when the message asked for no result.
	 */
	public static boolean AutoBackMsgToSvr(DatagramSocket udp, InetSocketAddress netadress, Hashtable<String, String> cols, String ovalue)
	{
		boolean back = false;
		String mymsgno = cols.get("waitbakmsg");
		if (mymsgno == null || mymsgno.length() == 0)
			return back;
		back = true;
		mymsgno = String.format("from=client\nbakmsgno=%s\nbakmsg=%s\n", mymsgno, ovalue);
		UdpHelper.SendMsg(udp, netadress, mymsgno);// 发送结束通知
		return back;
	}

	public static void SendMyScreenSize()//client
	{
		// Reports the view size rather than the screen size, as "bmpsize=width,height".
		String msg = String.format("from=client\naction=hello\nmsg=i as client!\nbmpsize=%d,%d", __viewwidth, __viewheight);
		UdpHelper.SendMsgToServerAndWaitOK(msg, true, false);//发送屏幕尺寸给服务端
	}

	/**
	 * Stores the sender as the server address before replying, so SendMyScreenSize reaches it. The
	 * reply then blocks while the acknowledgement loop retries.
	 */
	public static void ConnRequestFromSvr(String fromip, int fromport)
	{
		__svrport = fromport;
		__svraddressip = fromip;
		Glob.WriteLog("connectfromsvr", String.format("%s:%d", fromip, fromport));
		__adress = new InetSocketAddress(__svraddressip, __svrport);
		SendMyScreenSize();//发送自己的屏幕尺寸给服务端
	}
}//class udphelper

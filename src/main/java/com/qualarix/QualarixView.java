/*
 * Runs a remote-screen client as an Android view that talks UDP to a remote computer, either
 * directly or through a relay server when the address contains "@" after its first character. The
 * constructor stores the credentials and sizes in static fields of UdpHelper. One second later a
 * LaterRun thread starts the connection, and the connect methods start UdpListen threads that
 * receive datagrams by their first byte: screen blocks, file blocks, sound, restart requests and
 * text. Text messages become name-value tables handled by MsgProcess threads. CheckRevData threads
 * copy reassembled screen blocks into one bitmap that onDraw paints, and they report lost blocks
 * back to the server. Background threads reach the UI through the handler field and
 * postInvalidate.
 */
package com.qualarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.qualarix.meeting.Login;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Also serves as its own gesture listener. Most gesture callbacks only consume the event; long
 * press and scroll are passed to the mouse helper.
 */
public class QualarixView  extends View implements View.OnClickListener,GestureDetector.OnGestureListener
{

    /**
     * The most recently constructed view. LaterRun compares against it so that a view replaced
     * during its one-second delay never connects, and CheckRevData draws blocks through it.
     */
    public static QualarixView __view1 = null;
	/**
	 * Set true by MsgProcess for any server message with a non-empty action. StartConnect and
	 * ConnLocalSvr poll it, and onDraw hides the status text while it is true.
	 */
	public static boolean IsConnected  = false;
    public static String __curfilerevinfo = null;

    MouseHelper mousehelper = new MouseHelper();
	/**
	 * View-sized composite of all screen blocks in RGB_565. SetBitmap recreates it whenever the
	 * view size changes.
	 */
	Bitmap __bmp = null;
	/**
	 * Collects every svrN entry from relay replies. More than one entry makes ConnInternetSvr show
	 * the server selection form instead of connecting.
	 */
	public ArrayList<String> Allservers = new ArrayList<String>();
	/**
	 * Set from the "m" and "v" values of screen messages. ViewOnlyByRemote reads __viewonly.
	 */
	public String __monitor = null; 
	public String __viewonly = null; 
	/**
	 * First server string returned by the relay, kept so later connects and timeout retries reuse
	 * it without querying the relay again.
	 */
	public String __svrinfofromnet = null;
	private GestureDetector __gesturedetector;
	private soundPlay _soundplay = null;

	
	/**
	 * Created on the thread that builds the view, so listener threads send UI work here. arg1
	 * selects the action: 0 shows an alert from a title and lines, 1 opens the chat form, 2 opens
	 * server selection, 3 reconnects.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.arg1) {
		    	case 0:
		    		if (msg.obj != null)
		    		{
		    			// Built by the listener's "~#~" branch: element 0 is the title and element
		    			// 1 is a String[] of lines.
		    			@SuppressWarnings("unchecked")
						ArrayList<Object> params = (ArrayList<Object>)msg.obj;
		    			
		    			if (params!= null && params.size()>=2)
		    			{
			    			String title = String.valueOf(params.get(0));
			    			String[] items = (String[]) params.get(1);
			    			showmsg.ShowAlertMsg(title, items);
		    			}
		    			
		    		}
		    		break;
		    	case 1:
		    		showmsg.showChatForm(String.valueOf(msg.obj));
		    		break;
		    	case 2:
		    		showmsg.showSelectIpForm();
		    			    		
		    		break;
		    	case 3:
		    		 // Uses the ip and password that the type-5 packet just stored in UdpHelper.
		    		 Reconnect(UdpHelper.__svraddressip,UdpHelper.__password);
		    		break;
		    	default:
		    		break;
		    	}	
		    		
				
			}
		}
	};

	
	/**
	 * The credentials go into UdpHelper statics because every connect and message method reads
	 * them from there. The view starts at the given screen size, and ReadViewSizeFromFile may then
	 * shrink it.
	 */
	public QualarixView(Context context,String ip,String username,String pwd,int width,int Height){
		super(context);
		UdpHelper.__svraddressip = ip;
		UdpHelper.__password = pwd;
		UdpHelper.__username = username;
		ShowMsg("正准备连接远程电脑 ...");
		// Must be assigned before LaterRun starts, or its identity check would skip the connect.
		__view1 = this;
		UdpHelper.__screenwidth =  width;
		UdpHelper.__screenheight = Height; 
		UdpHelper.__viewwidth = UdpHelper.__screenwidth;
		UdpHelper.__viewheight = UdpHelper.__screenheight;
		ReadViewSizeFromFile();
		
		__gesturedetector = new GestureDetector(context,this);
		
		_soundplay = new soundPlay();
		
		// Connecting runs off the UI thread after a delay. The sound thread plays whatever the
		// listener adds to its __soundlist.
		LaterRun laterrun = new LaterRun(this);
		new Thread(laterrun).start();
		new Thread(_soundplay).start();
		this.setKeepScreenOn(true);

		
	}
	/**
	 * With "fullscreen" (default true) the view equals the screen. Otherwise the stored width and
	 * height are used, with the screen size as the parse fallback. Either way the result is forced
	 * into (0, screen]; for example, a stored width of 1200 on a 1080 screen becomes 1080, and 0
	 * also becomes 1080.
	 */
	void ReadViewSizeFromFile()
	{
		boolean fullscreen = Glob.GetValueAsBoolean(getContext(), "fullscreen", true);
		if (!fullscreen)
		{
			
			String sw = Glob.GetValue(this.getContext(), "screenWidth");
			String sh = Glob.GetValue(this.getContext(), "screenHeight");
			UdpHelper.__viewwidth = Glob.ConvStrToInt(sw, UdpHelper.__screenwidth);
			UdpHelper.__viewheight = Glob.ConvStrToInt(sh, UdpHelper.__screenheight);
		}
		else
		{
			UdpHelper.__viewwidth = UdpHelper.__screenwidth;
			UdpHelper.__viewheight = UdpHelper.__screenheight;
		}
		if ((UdpHelper.__viewwidth>UdpHelper.__screenwidth)||(UdpHelper.__viewwidth<=0)) UdpHelper.__viewwidth = UdpHelper.__screenwidth;
		if ((UdpHelper.__viewheight>UdpHelper.__screenheight)||(UdpHelper.__viewheight<=0)) UdpHelper.__viewheight = UdpHelper.__screenheight;

		// Read here and used by AdjuectViewSize to decide whether to keep the remote aspect ratio.
		UdpHelper.__keyviewsale = Glob.GetValueAsBoolean(this.getContext(), "AspectRatio", true);

	}
	/**
	 * Setting IsExitApp stops every loop in this file that polls it. The login values go into
	 * activity statics for the new activity to read. The restart runs on its own thread after 3 s,
	 * while the current activity is finished right away.
	 */
	void Reconnect(String ip,String pass)
	{
		UdpHelper.IsExitApp=true;
        IsConnected = false;
		QualarixActivity.__loginpassword = pass;
		QualarixActivity.__longinip = ip;
		QualarixActivity.__loginname = Login.Name;
		
		new Thread(new Runnable() {
             public void run() {
            	 try {
            		 Thread.sleep(3000); // the old session's threads see IsExitApp and stop
            	 } catch (InterruptedException e) {
            	 }
            	 Intent iner = new Intent();
            	 iner.setClass(Glob.__longincontext, QualarixActivity.class);
 				Glob.__longincontext.startActivity(iner);

                 
             }
         }).start();
		
		((Activity)__view1.getContext()).finish();

	}
	class LaterRun implements Runnable
	{

		QualarixView  __oldview =null;
		LaterRun(QualarixView view1)
		{
			__oldview = view1;
			
		}
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			// An "@" at index 0, or no "@" at all, means the direct local path.
			if (__view1==__oldview)
			{
				if (UdpHelper.__svraddressip.indexOf("@")>0)
					__view1.ConnInternetSvr();
				else __view1.ConnLocalSvr();
			}
		}

	}
	/**
	 * Asks the relay on port 8013 which server belongs to this address. The password is sent as
	 * GenLicCode of address plus password. It tries up to 10 sends with up to 2 receive attempts
	 * after each one, and returns the first svrN value or null; every failure path shows a status
	 * message first.
	 */
	private String QuerySvrInfoFromNet()
	{
		ShowMsg("正在穿越互联网查询您的电脑 ...");	
		    DatagramSocket myudp = UdpHelper.GetDefUDP();
		    
			String pass = UdpHelper.GenLicCode(String.format("%s%s", UdpHelper.__svraddressip,UdpHelper.__password));
			String text = 
				String.format(
					"querymyserver=true\n" +
					"from=client\n" +
					"user=%s\n" +
					"password=%s\n", UdpHelper.__svraddressip,pass);
		
		String nip =  Glob.GetValue(__view1.getContext(),"netip");
		// A stored "netip" setting replaces the relay host for this and later queries.
		if ((nip != null) && (nip.length() > 0)) UdpHelper.__netip = nip;
		
		int netport = 8013;
		
		InetSocketAddress netsvradress=new InetSocketAddress(UdpHelper.__netip,netport);
		
		String msgfromnet = null;

		int trycount =10;
		int waitcount = 2;
		for (int tryno=0;tryno<trycount;tryno++)
		{
			String connstatemsg = String.format("[%d/%d]正在穿越互联网查询您的电脑 ...", tryno+1,trycount);
			ShowMsg(connstatemsg);
			// Checked before every send and wait, so Reconnect or CloseConnect can end the query
			// early with null.
			if (UdpHelper.IsExitApp) return null;

			UdpHelper.SendMsgAsUnicode(myudp, netsvradress, text);
			
			for (int waitno=0;waitno<waitcount;waitno++)
			{
				if (UdpHelper.IsExitApp) return null;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
				byte[] data = new byte[2048];
				DatagramPacket pack = new DatagramPacket(data,data.length);
				boolean recived = false;
				
				try
				{
					// The buffer is zero-filled so that trim below strips the unused tail: trim
					// removes characters up to space, including NUL.
					Arrays.fill(data, (byte) 0); 
					pack.setData(data, 0, data.length);
					myudp.receive(pack);
					recived = true;
				}
				catch(Exception e)
				{
					recived = false;
				}
				
			
				if  (!recived) 
				{
					continue;
				}

				InetAddress inetaddress = pack.getAddress();
				if (inetaddress == null) continue;
				
				String remoteip = inetaddress.getHostAddress();
				if (remoteip == null) continue;
				int remoteport = pack.getPort();
				// only accept the answer of the relay server
				if ((!remoteip.equals(UdpHelper.__netip)) || (remoteport!= netport)) continue;
				
				// Decodes the whole 2048-byte buffer with the platform charset; the zero padding
				// becomes NULs that trim removes.
				String msg = new String(data).trim();
				if (msg==null||msg.length()==0) continue;
				msgfromnet = msg;
				break;
				
			}//for waitcount
			if ((msgfromnet!=null)&&(msgfromnet.length()>0)) break;
		}//for trycount
		
		if (msgfromnet==null||msgfromnet.length()==0)
		{
			ShowMsg("[互联网穿越服务器] 连接失败.");
			return null;
		}
		
		// The reply is lines of name=value, and "from=net" marks a genuine relay answer.
		Hashtable<String,String> values = UdpHelper.GetNameValueCollection(msgfromnet, "\n", "=");
		
		String from =  values.get("from");
		if ((from == null)||(!from.equals("net")))
		{
			ShowMsg("[互联网穿越服务器] 连接失败.");
			return null;
		}
		ArrayList<String> servers = new ArrayList<String>();
		// Reads svr0, svr1 and so on until the first missing or empty key; with svr0 and svr1
		// present and svr2 absent, two servers are found and svr0 is returned. Allservers is
		// appended on every call, so a second query adds to it.
		for (int svrno=0;;svrno++)
		{
			String s = values.get(String.format("svr%s", svrno));
			if ((s==null)||(s.length()==0)) break; 
			servers.add(s);
			
			Allservers.add(s);
		}
		if (servers.size()==0)
		{
			ShowMsg("依据用户名和密码，没有找到属于您的远程电脑.");
			return null;
		}
		
		return servers.get(0);
		
	}

	/**
	 * Uses the stored "netip" setting, or a built-in default host, on the same port 8013 used by
	 * QuerySvrInfoFromNet.
	 */
	private InetSocketAddress GetNetsvrAdress()
	{
		String netip = Glob.GetValue(__view1.getContext(), "netip");	
		if ((netip == null)||(netip.length() ==0))
			netip = "203.0.113.19";
		int netport = 8013;
		return new InetSocketAddress(netip,netport);
	}
	/**
	 * Sends a single connect request through the relay with no waiting. The listener calls this
	 * after a 10 s silence on the main port; it does nothing until server info is known.
	 */
	private void ConnInternetSvrMsgSend()
	{
		if (__svrinfofromnet==null||__svrinfofromnet.length()==0) return;
		
			DatagramSocket myudp = UdpHelper.GetDefUDP();
			
			String msg = String.format(
			"from=client\n" + 
			"action=connectserver\n" +
			"svr=%s\n" +
			"username=%s\n" 		
			,
			__svrinfofromnet,UdpHelper.__username
			);
		
			InetSocketAddress netsvradress = GetNetsvrAdress();
	
			UdpHelper.SendMsgAsUnicode(myudp, netsvradress, msg);
			Glob.WriteLog("conninternetsvr", msg);

	}
	/**
	 * Starts the main-port listener first so replies can arrive, then sends up to 20 connect
	 * requests through the relay. Each request is followed by 200 polls of 10 ms, so each wait
	 * lasts about 2 s and the worst case is about 40 s. Once a server reply sets IsConnected, it
	 * sends hello with the view size.
	 */
	public boolean StartConnect()
	{
		boolean rt=false;
		UdpListen listen = new UdpListen(UdpHelper.__myport);
		new Thread(listen).start();
	
		DatagramSocket myudp = UdpHelper.GetDefUDP();
		InetSocketAddress netsvradress = GetNetsvrAdress();
	
		int trycount = 20;
		String msg = String.format(
				"from=client\n" + 
				"action=connectserver\n" +
				"svr=%s\n" +
				"username=%s\n" 		
				,
				__svrinfofromnet,UdpHelper.__username
				);
		for (int tryno=0;tryno<trycount;tryno++)
		{
			if (UdpHelper.IsExitApp) return rt;
			String s = String.format("[%d/%d]正在连接您的远程电脑...",tryno+1,trycount);
			ShowMsg(s);
			UdpHelper.SendMsgAsUnicode(myudp, netsvradress, msg);
			
			for (int i=0;i<2000/10;i++)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
				if (UdpHelper.IsExitApp) return rt;
				if (IsConnected){
					
					msg = String.format(
							"from=client\n" +
							"action=hello\n" +
							"bmpsize=%d,%d\n" 
							,UdpHelper.__viewwidth,UdpHelper.__viewheight
							);
					UdpHelper.SendMsgToServerAndWaitOK(msg, true, false);

					rt = true;
					// Passing null clears the status text.
					ShowMsg(null);
					// Refreshes every port's timestamp so the listener does not treat the time
					// spent connecting as a 10 s silence.
					SetLastReciveTmAsNow();
					return rt;
				}
			}
		}
		ShowMsg("远程电脑无应答.");
		SetLastReciveTmAsNow();
		return rt;

	}

	/**
	 * Resets the server-assigned client id to -1, so listeners send no join messages until a
	 * screen message supplies a new one.
	 */
	private boolean ConnInternetSvr()
	{
		boolean rt=false;
		UdpHelper.__myidofserver = -1;
		
		if (__svrinfofromnet==null||(__svrinfofromnet.length()==0))			 
			__svrinfofromnet = QuerySvrInfoFromNet();
		if (__svrinfofromnet==null||(__svrinfofromnet.length()==0))
		{
			SetLastReciveTmAsNow();
			return rt;
		}
		
		// With several servers it only posts the selection form and returns whatever
		// showmsg.connected holds at that moment; StartConnect is not called on this path.
		if (Allservers.size()>1)
	    {
		 showmsg.SelectIndex = 0;
		 if (Allservers.size() > 1)
		{
			// let the user pick one of several servers
			Message msg = new Message();
			msg.arg1 = 2;

			handler.sendMessage(msg);
		}	
		return showmsg.connected;
	    }
		
		
		return StartConnect();

	}
	/**
	 * Sends one direct connect request with the same fields ConnLocalSvr builds. The listener uses
	 * it to retry after a timeout. "licport" tells the server which local port to reply to, and
	 * "screenblocknum" is the grid dimension used by GetBmpBlockRect.
	 */
	private void ConnLocalSvrMsgSend()
	{
		DatagramSocket udp = UdpHelper.GetDefUDP();
		String pass = UdpHelper.GenLicCode(UdpHelper.__password);
		
		String text = 
			String.format(
				"from=client\n" +
				"action=connectiondirect\n" +
				"user=%s\n" +
				"password=%s\n" +
				"licport=%d\n" +
				"password2=%s\n" +
				"screenblocknum=%d\n" +
				"msgtrytm=6\n" +
				"bmpsize=%d,%d\n" +
				"username=%s\n"
				,
			"", pass,UdpHelper.__myport,"",
				UdpHelper.perblockonelineonscreen,UdpHelper.__viewwidth,UdpHelper.__viewheight,UdpHelper.__username	
				
			);
			UdpHelper.SendMsgAsUnicode(udp, UdpHelper.__adress, text);
			

			// Newlines become literal \n so the log entry stays on one line.
			Glob.WriteLog("connlocalsvr", text.replace("\n","\\n"));			
			
	}
	// 向主机查询在线人员(ip,port,name,id;...), 无应答时为空串
	public String QueryUserOnline()
	{
		return UdpHelper.SendMsgToServerAndWaitBack(UdpHelper.GetDefUDP(), UdpHelper.__adress, "from=client\naction=queryuseronline\n", true);
	}
	// 向主机查询当前色彩代码, 无应答时为空串
	public String QueryColor()
	{
		return UdpHelper.SendMsgToServerAndWaitBack(UdpHelper.GetDefUDP(), UdpHelper.__adress, "from=client\naction=querycolor\n", true);
	}
	/**
	 * True when the server's "v" value contains the character 1; for example "1" and "01" both
	 * give true, and null or "0" give false.
	 */
	public boolean ViewOnlyByRemote()
	{
	  if (__viewonly==null)
	    {
		    return false;
	    }
		return __viewonly.contains("1");
	}

	/**
	 * Direct path on fixed port 8012. An address already present, for example one set by
	 * ConnRequestFromSvr, is kept. Like StartConnect, it sends up to 20 requests about 2 s apart
	 * and waits for IsConnected.
	 */
	private boolean ConnLocalSvr()
	{
		boolean rt=false;
		UdpHelper.__svrport = 8012;
		if (UdpHelper.__adress == null)
		{
			UdpHelper.SetSvrInfo(UdpHelper.__svraddressip,UdpHelper.__svrport);
		}
		UdpListen listen = new UdpListen(UdpHelper.__myport);
		new Thread(listen).start();
		
		ShowMsg("正在连接远程电脑 ...");


		DatagramSocket udp = UdpHelper.GetDefUDP();
		String pass = UdpHelper.GenLicCode(UdpHelper.__password);
		
		String text = 
			String.format(
				"from=client\n" +
				"action=connectiondirect\n" +
				"user=%s\n" +
				"password=%s\n" +
				"licport=%d\n" +
				"password2=%s\n" +
				
				"screenblocknum=%d\n" +
				"msgtrytm=6\n" +
				"bmpsize=%d,%d\n" +
				"username=%s\n"
				,
			"", pass,UdpHelper.__myport,"",
				UdpHelper.perblockonelineonscreen,UdpHelper.__viewwidth,UdpHelper.__viewheight,UdpHelper.__username	
				
			);
		int trycount = 20;
		for (int tryno=0;tryno<trycount;tryno++)
		{
			// Returns true here if exit was requested before a send, but false during a wait.
			if (UdpHelper.IsExitApp) return true;
			String s = String.format("[%d/%d]正在连接远程电脑 ...",tryno+1,trycount);
			ShowMsg(s);
			UdpHelper.SendMsgAsUnicode(udp, UdpHelper.__adress, text);
			
			for (int i=0;i<2000/10;i++)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}
				if (UdpHelper.IsExitApp) return false;
				if (IsConnected){
					rt = true;
					ShowMsg(null);
	
					SetLastReciveTmAsNow();
					return rt;
				}
			}
		}
		ShowMsg("远程电脑无应答 ,请检查: IP和密码是否正确,网络状况是否良好.");
		SetLastReciveTmAsNow();
		return rt;

	}
	/**
	 * Status text drawn by onDraw only while not connected.
	 */
	String __msg = null;
	/**
	 * Can be called from any thread, because postInvalidate schedules the redraw on the UI thread.
	 */
	public void ShowMsg(String msg)
	{
		__msg = msg;
		if (msg!=null) Glob.WriteLog("showmsg", msg);
		this.postInvalidate();

	}
	/**
	 * The close message is sent and acknowledged before IsExitApp is set, because setting the flag
	 * stops the loops that keep the session running.
	 */
	public void CloseConnect()
	{
		String msg = String.format(
				"from=client\naction=close\nclientexit=true\nsvr=\n"
			);
		UdpHelper.SendMsgToServerAndWaitOK(msg,true,false);
		UdpHelper.IsExitApp = true;
		IsConnected = false;
		this.setKeepScreenOn(false);

	}
	/**
	 * Paints the composite bitmap unscaled at the view offset, since the source and destination
	 * rectangles are the same size. It then draws the cursor overlay and the speak icon, and draws
	 * the status lines only while disconnected with a non-empty message.
	 */
	@Override 
	protected void onDraw(Canvas canvas)
	{
		
		super.onDraw(canvas);
		Paint paint = new Paint();
		canvas.drawColor(Color.BLACK);

		if (__bmp!=null)
		{

			int width = __bmp.getWidth();
			int height = __bmp.getHeight();
			 
		
			
			android.graphics.Rect src = new android.graphics.Rect(0,0,width,height);
			
			android.graphics.Rect dst= new android.graphics.Rect(
					UdpHelper.__viewleft,
					UdpHelper.__viewtop,
					UdpHelper.__viewleft + width,
					UdpHelper.__viewtop + height
					);
			canvas.drawBitmap(__bmp, src, dst, null);

			// The cursor is drawn only when a screen image exists.
			Bitmap bmpcursor = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			
			mousehelper.Draw(canvas,bmpcursor,this);
		
		}
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.msger);

		SpeekIconHelper.Draw(canvas,bmp);
		
		if ((IsConnected) ||(__msg == null) || (__msg.length()==0)) return;
		
		
	
		
		paint.setColor(Color.WHITE);
		
		canvas.drawText(
				__msg,
				20,
				30,
				paint
				);
		
		canvas.drawText(
				"(http://m.remotedesk.example)",
				20,
				45,
				paint
				);
	}
	
	/**
	 * Handles one parsed message on its own thread. Messages whose "from" is not "server", or
	 * whose action is empty, are dropped without marking the connection.
	 */
	class MsgProcess implements Runnable
	{
		DatagramSocket __udp = null;
		Hashtable<String,String> __values = null;
		int __monitorcount = 0;
		String __ip ;
		int __port ;
		public MsgProcess(
				QualarixView view1,
				Hashtable<String,String> values,
				DatagramSocket udp,
				String ip,
				int port
				)
		{
			__udp = udp;
			__ip = ip;
			__port = port;

			__values =values;
		}
		public void run() {

			if (QualarixView.__view1==null) return;
			if ((__values == null)||(__values.size() == 0)) return;
			if (__udp == null) return;
			if (__ip == null) return;
		
			String from = __values.get("from");
			if (from == null || from.length()==0) return;
			String action = __values.get("action");
			if (action == null) return;
			action = action.trim();
			if (action.length()==0) return;
			if (!from.equals("server")) return;
	
			// Any valid server message counts as proof of connection, and this is the flag the
			// connect loops wait for.
			QualarixView.IsConnected = true;
	
			
			if (action.equals("hello"))
			{
				// Closes any open download stream, then adopts the packet's source as the server
				// address if none is set yet.
				Fileblocks.__recivefileblocks.CloseDownloadStream();
				if (UdpHelper.__adress==null)
					UdpHelper.ConnRequestFromSvr(__ip, __port);
	
				return;
			}if (action.equals("saveblocks"))
			{
				
				// Without a file name, or with a file name but no buffered blocks, it only
				// acknowledges with "saveok". With both, the buffered blocks are written using the
				// firstblock, lastblock and writetm flags; on success a progress toast is shown
				// and the buffer is emptied.
				String filename =  __values.get("file");
				boolean includefilename = (filename!=null) && (filename.length()>0);

				String process = __values.get("process");
				String writetm = __values.get("writetm");
				boolean firstblock = "1".equals(__values.get("firstblock"));
				boolean lastblock = "1".equals(__values.get("lastblock"));
				
				int blockcount = Fileblocks.__recivefileblocks.size();
				if (!includefilename)
				{
					UdpHelper.AutoBackMsgToSvr(UdpHelper.GetDefUDP(),UdpHelper.__adress, __values,"saveok");
				}
				else if (blockcount!=0)
				{
					if (Fileblocks.__recivefileblocks.SaveToFile(filename,firstblock,lastblock,writetm))
					{
						QualarixView.this.ShowDownloadProcess(filename,process);
						Fileblocks.__recivefileblocks.deleteAll();
					}
				}
				else
				{
					UdpHelper.AutoBackMsgToSvr(UdpHelper.GetDefUDP(),UdpHelper.__adress, __values,"saveok");
				}
				return;
			}
			else if (action.equals("clearreciveblocks"))				
			{
				// Drops all buffered file blocks, with no reply.
				Fileblocks.__recivefileblocks.deleteAll();
				return;
	
			}
			else if (action.equals("querylostfileblock"))
			{
				// "block" is the server's block count; 0 means nothing to check. Otherwise the
				// reply from CalSvrFileBlocks goes back to the server.
				int blocks =  Integer.parseInt(__values.get("block"));
				if (blocks==0) return;
				String bkmsg = Fileblocks.__recivefileblocks.CalSvrFileBlocks(blocks);
				UdpHelper.AutoBackMsgToSvr(UdpHelper.GetDefUDP(),UdpHelper.__adress, __values,bkmsg);
			}
			else if (action.equals("screen"))
			{
				
				String sid =  __values.get("s");
				if ((sid != null)&&(sid.length()>0))
				{
					// A positive "s" is this client's id at the server. Storing it lets
					// UdpMultClientBuild open extra ports and lets secondary listeners send join
					// messages.
					int myidatserver = Integer.parseInt(sid);
					if (myidatserver>0)
					{
						UdpHelper.__myidofserver = myidatserver;
						UdpMultClientBuild();
					}	
				}
				String monitor = __values.get("m");
				if ((monitor!=null)&&(monitor.length()>0))
					__monitor = monitor;
				String days = __values.get("d");
				if ((days!=null)&&(days.length()>0))
				{
					// The buy message appears only when the "d" value differs from the last one
					// seen.
					boolean equals = days.equals(showmsg.__enabledays);
					showmsg.__enabledays = days;
					if (!equals)
						showmsg.ShowBuyMsg(days);
				}
				String viewonly = __values.get("v");
				
				if ((viewonly!=null)&&(viewonly.length()>0))
					__viewonly = viewonly;
	
				String size = __values.get("size");
				if ((size!=null)&&(size.length()>0))
				{
					// "size" is the remote desktop as "width,height". For "1920,1080" the cursor
					// starts at 960,540 if it was never placed, since both coordinates are
					// negative until then; a parse error yields -1,-1.
					String[] ss = size.split(",");
					if (ss.length>=2)
					{
						int width = -1;
						int height = -1;
	
						try
						{
							width =  Integer.parseInt(ss[0]);
							height =  Integer.parseInt(ss[1]);
							if (mousehelper.RemoteX<0&&mousehelper.RemoteY<0)
							{
								mousehelper.RemoteX = width/2;
								mousehelper.RemoteY = height/2;
							}
						}catch (Exception e){
							width = -1;
							height = -1;
						}
						
						// A changed remote size re-reads the configured view size and refits the
						// view, which may send a new size to the server.
						if ((UdpHelper.RemoteWidthInPixel != width)||(UdpHelper.RemoteHeightInPixel != height))
						{
							UdpHelper.RemoteWidthInPixel = width;
							UdpHelper.RemoteHeightInPixel = height;
							ReadViewSizeFromFile();
							AdjuectViewSize();
						}
					}
				}
			}


	
			return;
		}

	}
	
	/**
	 * One receive loop per port: the main port uses the default socket, and the extra ports create
	 * their own. Each loop registers its port in __clients and stamps its receive time before
	 * receiving.
	 */
	class UdpListen implements Runnable
	{

		int __port =-1;
		public UdpListen(int port)
		{
			__port = port;
			
		}
		public void run() {
			
			// Snapshot of the server-assigned id, compared on each pass to detect when a new id
			// arrives.
			int myidatserver = UdpHelper.__myidofserver;
			
			
			DatagramSocket udp = null;
			if (__port == UdpHelper.__myport) 
			{
				udp = UdpHelper.GetDefUDP();
				if (udp == null) return;
				
				UdpClientAddToList( UdpHelper.__myport );
			}
			else 
			{
				udp = UdpHelper.CreateUDP(__port);
				if (udp == null) return;
				UdpClientAddToList(__port);
			}
			SetLastReciveTmAsNow(__port);
			
			byte[] data = new byte[2048];
			DatagramPacket pack = new DatagramPacket(data,data.length);
			
			
			while (!UdpHelper.IsExitApp) {

				boolean recivedok = false;
				// Recreates the socket if something closed it, so the loop can keep receiving.
				if (udp.isClosed())
				{
					udp = UdpHelper.CreateUDP(__port);
				}
				try
				{
					Arrays.fill(data, (byte) 0); 
					pack.setData(data, 0, data.length);
					udp.receive(pack);
			
					recivedok = true;
				}
				catch(Exception e)
				{
					recivedok = false;

				}
				
				
				// A join is needed when the id has changed or the port has been silent for more
				// than 10 s.
				boolean sendjoinmsg = false;
				long tmnow = System.currentTimeMillis();
				long tmlastrecive = GetLastReciveTm(__port);
				if (UdpHelper.__myidofserver!=myidatserver)
					sendjoinmsg = true;
				
				if (tmnow-tmlastrecive>1000*10)
					sendjoinmsg = true;
				
				myidatserver = UdpHelper.__myidofserver;
				
				// Only extra ports send "listenjoin", and only with a positive id, after a failed
				// receive. The message asks the server to send on this port. The timestamp is
				// refreshed so the next join waits another 10 s.
				if (!recivedok&&sendjoinmsg&&(myidatserver>0)&&(__port!= UdpHelper.__myport) )
				{

					String msg = String.format(
						"from=client\n" +
						"action=listenjoin\n" +
						"clientid=%d\n" +
						"port=%d\n" +
						"bmpsize=%d,%d\n"
						,UdpHelper.__myidofserver,__port,UdpHelper.__viewwidth,UdpHelper.__viewheight
						);
					UdpHelper.SendMsg(udp, UdpHelper.__adress, msg);
					SetLastReciveTmAsNow(__port);
				}

				// nothing received for 10 seconds on the main port: reconnect
				if (!recivedok&&((tmnow-tmlastrecive)>1000*10)&&__port == UdpHelper.__myport)
				{
					// A main-port timeout resets the message state, the screen file number and the
					// client id, resends the connect request for the current path, and starts a
					// fresh CheckRevData. Stamping the time spaces retries 10 s apart.
					UdpHelper.ClearMsgState();
					
					Fileblocks.__revscreenfileno = -1;
					__curfilerevinfo = null;
					UdpHelper.__myidofserver = -1;
					if (UdpHelper.__svraddressip != null)
					{

						Glob.WriteLog("recivetimeout1", String.format("[port:%d]%s",__port,UdpHelper.__svraddressip));

						if (UdpHelper.__svraddressip.indexOf("@")>0)
							ConnInternetSvrMsgSend();
						else 
							ConnLocalSvrMsgSend(); 
					}
					
					CheckRevData chkdata = new CheckRevData();
					new Thread(chkdata).start();


					SetLastReciveTmAsNow(__port);
				}
				
				if (recivedok&&(pack!=null))
				{
					String remoteip = pack.getAddress().getHostAddress();
					int remoteport = pack.getPort();
					// The first packet on the main port fixes the expected server ip. Later
					// packets from any other ip are treated as not from the server; only the ip is
					// compared.
					if ((__port == UdpHelper.__myport) && ((__reciveremoteip==null)||(__reciveremoteport<0)))
					{
						__reciveremoteip = remoteip;
						__reciveremoteport = remoteport;
						Glob.WriteLog("firstRecive",String.format("ip:%s,port:%d",remoteip,remoteport));

					}
					
					boolean msgfromsvr = true;
					
					if (__reciveremoteip!=null) msgfromsvr = __reciveremoteip.equals(remoteip);
					
					// The first byte gives the packet type: 2 is a file block, 1 a screen block, 7
					// sound, 3 UTF-16 text, 5 a restart request, and anything else text in the
					// platform charset.
					if ((data[0]==2)&&(msgfromsvr))
					{
						// file block data
						SetLastReciveTmAsNow(__port);

						int revlen = pack.getLength();
						Fileblocks.__recivefileblocks.AddSvrFileBits(data,revlen);
						
					}else if ((data[0]==1)&&(msgfromsvr))
					{
						// screen block data
						SetLastReciveTmAsNow(__port);
						
						// If screen data arrives before any server address is known, the packet's
						// source becomes the server address.
						if (UdpHelper.__adress == null)
							UdpHelper.ConnRequestFromSvr(remoteip,remoteport);
						
						int revlen = pack.getLength();
						// Copies only the received length; the buffer holds up to 2048 bytes.
						byte[] bytes = new byte[revlen];
						for (int i=0;i<revlen;i++)
							bytes[i] = data[i];
						int fileno= Fileblocks.__revscreenfileno;
						
						
						// Counts consecutive failed block adds. After more than 30 the file number
						// is reset to -1, which makes the next Check send a full block-state
						// report.
						if (!UdpHelper.__recivescreenblocks.AddSvrScreenBits(bytes, revlen))
							__recivederrorcount ++;
						else __recivederrorcount = 0;
						
						if (__recivederrorcount>30) 
							Fileblocks.__revscreenfileno = -1;
						
						// A different file number after the add means a new screen frame started.
						// The new CheckRevData ends the running one through the generation
						// counter.
						if (fileno != Fileblocks.__revscreenfileno)
						{
							CheckRevData chkdata = new CheckRevData();
							new Thread(chkdata).start();
		
	
						}
						
					}
					else if ((data[0]==2)&&(msgfromsvr))
					{
						SetLastReciveTmAsNow(__port);

					}
					else if (data[0] == 7)
					{
						// sound data after the type byte
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Queues the sound payload without its type byte for the sound thread.
						int bytelen = pack.getLength();
						out.write(data, 1, bytelen - 1);
						byte[] newbyte = out.toByteArray();
						QualarixView.this._soundplay.__soundlist.add(newbyte);
					}
					else
					{
						String msg = null;
	
						if (data[0] == 3)
						{
							// UTF-16 text after the type byte, byte order swapped
							int charlen = (pack.getLength()-1)/2;
							// The swap turns each little-endian code unit in the packet into
							// big-endian order; for example, payload bytes 0x41 0x00 become 0x00
							// 0x41, the letter A. The two extra zero bytes decode to a NUL that
							// trim removes. If the charset name is rejected, msg stays null and
							// the packet is skipped below.
							byte[] bytes = new byte[charlen*2+2];
							for (int i=0;i<charlen*2+2;i++)
								bytes[i] = 0;
							for (int i=0;i<charlen;i++)
							{						
								bytes[i*2+1] = data[i*2+1];
								bytes[i*2+0] = data[i*2+2];
							}
							try
							{
								msg = new String(bytes,0,bytes.length,"unicode");
								}catch (UnsupportedEncodingException e){}

						}else msg = new String(data);
						
						if (data[0] == 5)//关闭了重新连接
						{
							// Honoured only once, and only from the server. The payload is
							// "ip,password"; without a comma both values become null. The
							// reconnect itself runs on the UI thread through handler case 3.
							if ((Glob.isRestart==false)&&(msgfromsvr))
							{
								String str = msg.trim();
			                    String ip = null;
			                    String pwd = null;
			                    if (str.contains(","))
			                    {
			                    if (str.split(",").length>0)
			                       ip = str.split(",")[0];
			                       if (str.split(",").length>1)
			                       pwd = str.split(",")[1];
			                    }
			                    UdpHelper.__svraddressip = ip;
			                    UdpHelper.__password = pwd;
			                    		                     
			                    Message msgRestart = new Message();
								msgRestart.arg1 = 3;
								handler.sendMessage(msgRestart);
			                    
								Glob.isRestart = true;

							}
						    // Type-5 packets never go on to the name-value handling.
						    continue;
					    }
						
						if (msg==null||(msg.trim().length()==0)) continue;
						
						msg = msg.trim();
						// Alert format is name~#~id~#~text. For "a~#~7~#~x\ny", the title is a,
						// showmsg.ID is 7, and the lines are x and y.
						if (msg.contains("~#~"))
						{
							 String strname = null;
			                 String strtext = null;
			                 String[] arri = msg.split("~#~");
			                 int arrcount =arri.length;
			                 if(arrcount>0)
			                 {
			                	 strname = arri[0];

			                 }if(arrcount>1)
			                 {
			                	 showmsg.ID = arri[1];

			                 }if(arrcount>2)
			                 {
			                	 strtext = arri[2];
			                 }

			                 String[] lines;
			                 if (strtext!=null && strtext.contains("\n"))
			                	  lines =strtext.split("\n");
			                 else 
			                 {
			                	  lines = new String[1];
			                	  lines[0] =strtext;
			                 }
							
							 ArrayList<Object> params = new ArrayList<Object>();
							 params.add(strname);
							 params.add(lines);
							 Message param = new Message();
							 param.obj = params;
							 param.arg1 = 0;
							 
							 handler.sendMessage(param);
							 continue;
					    }
						else if (msg.contains("~Chatmsg~"))
						{
							 // The whole message, markers included, goes to the chat form.
							 Message param = new Message();
							 param.obj = msg;
							 param.arg1 = 1;
							 handler.sendMessage(param);
							 continue;
						}
						else if (msg.contains("Moblie"))
						{
							// Messages containing this marker are dropped.
							continue;
					    }
	
						if (!msgfromsvr)
						{
							// Text from an unexpected ip is answered with a close request and not
							// processed.
							UdpHelper.SendMsg(udp, remoteip,remoteport, "from=client\naction=close\nclientexit=true\nsvr=\n");
							continue;
						}
						
						
						// Once an id is known, the extra listener ports are brought up to
						// __portcount.
						UdpMultClientBuild();
	
						
						SetLastReciveTmAsNow(__port);
						
						// AutoSaveBackMsg runs first. A MsgProcess thread is started only when
						// AutoBakOKAndAskForBreak returns false.
						Hashtable<String,String> values = UdpHelper.GetNameValueCollection(msg, "\n", "=");
						UdpHelper.AutoSaveBackMsg(values);
						
						if (!UdpHelper.AutoBakOKAndAskForBreak(udp,remoteip,remoteport,values))
						{
							MsgProcess msgprocess = new MsgProcess(__view1,values,udp, remoteip,remoteport);
							new Thread(msgprocess).start();
						}
	
						
	
					}
				}
				else { 
					// Pauses after a failed receive before the next attempt.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					
					}
	
				}

			}//while	

			
		}//run

		
	}
	/**
	 * Upper bound on registered listener ports, the main port included.
	 */
	int __portcount = 8;

	/**
	 * Synchronized with UdpMultClientBuild. A port already in the list is not added again.
	 */
	synchronized void UdpClientAddToList(int udpclient)
	{
		int n = __clients.size();
		for (int i=0;i<n;i++)
		{
			if (UdpHelper.IsExitApp) return;
			int u = __clients.get(i);
			if (u==udpclient) return;
		}
		__clients.add(udpclient);
		
	}
	/**
	 * Starts listeners only for list slots not yet filled. With only the main port registered
	 * (size 1), i runs from 1 to 7, so ports myport+2 through myport+8 get listeners.
	 */
	synchronized void UdpMultClientBuild()
	{
		if (UdpHelper.__myidofserver<0) return;
		
		int total = __clients.size();
		for (int i=total;i<__portcount;i++)
		{
			if (UdpHelper.IsExitApp) return;
			int port = UdpHelper.__myport+i+1;
			UdpListen listen = new UdpListen(port);
			new Thread(listen).start();
		}
	}
	    /**
	     * Splits the view into an n by n grid with blocks numbered row by row, and the last column
	     * and row absorb the remainder. For n=4, 1001x600 and block 7: x=3, y=1, w=250, h=150,
	     * giving left 750, top 150, right 1001, bottom 300. An out-of-range block gets the full
	     * rectangle.
	     */
	    Rect GetBmpBlockRect(int width,int height,int blockno)
	    {
	    	Rect rect = new Rect(0,0,width,height);
	    	if (blockno<0||blockno>=UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen)
	    		return rect;
	    	int x = blockno%UdpHelper.perblockonelineonscreen;
	    	int y = blockno/UdpHelper.perblockonelineonscreen;
	    	int w = width/UdpHelper.perblockonelineonscreen;
	    	int h = height/UdpHelper.perblockonelineonscreen;
	    	
	    	rect.left = w*x;
	    	rect.top = h*y;
	    	rect.right = rect.left + w;
	    	rect.bottom = rect.top +h;
	    	
	    	if (x == UdpHelper.perblockonelineonscreen-1)
	    		rect.right = width;
	    	if (y == UdpHelper.perblockonelineonscreen-1)
	    		rect.bottom = height;

	    	return rect;
	    }
	    /**
	     * Called from CheckRevData threads; synchronized so that two blocks never draw into __bmp
	     * at once. The incoming bitmap is scaled into its grid cell and then recycled, so callers
	     * must not use it afterwards.
	     */
	    public synchronized  void SetBitmap(Bitmap bmp,int blockno,int fileno )
	    {
	    	if (bmp==null) return;
	    	if (bmp.isRecycled()) return;
	    	
	    	if (blockno<0||blockno>=UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen)
	    		return;
	    	if (__bmp != null)
	    	{
		    	if (__bmp.isRecycled())
		    		__bmp = null;
		    	else 
		   		if (__bmp.getWidth()!= UdpHelper.__viewwidth) __bmp = null;
	    	    else
	    	    if (__bmp.getHeight()!= UdpHelper.__viewheight) __bmp = null;
	    	}
	    	
	    	if (__bmp == null)
	    	{
	    		__bmp =Bitmap.createBitmap(UdpHelper.__viewwidth,UdpHelper.__viewheight,Bitmap.Config.RGB_565);
	    	}

	    	Rect rect = GetBmpBlockRect(UdpHelper.__viewwidth,UdpHelper.__viewheight,blockno);
	    	int bmpheight = 0;
	    	int bmpwidth = 0;
	    	
	    	try
	    	{
	     	  bmpwidth = bmp.getWidth();
	     	  bmpheight = bmp.getHeight();
	    	}catch(Exception e){}
	    	
	    	if ((bmpwidth==0)||(bmpheight==0)) return;
	    	
	    	
	    	try
	    	{
	    	Canvas canvas = new Canvas(__bmp);
	    	canvas.drawBitmap(bmp, new Rect(0,0,bmpwidth,bmpheight), rect, null);
	    	
	    	bmp.recycle();
	    	}catch(Exception e){return;}

	    	// Records which frame each block came from; SendLastBlokFileNo reports this to the
	    	// server.
	    	__mapImgLastFileNo.put(blockno,fileno);
			UdpMultClientBuild();

	    }
	    /**
	     * Every gesture callback first yields to the open speak icon, then to the local view-only
	     * flag.
	     */
	    @Override
	    public boolean onDown(MotionEvent e) {

	    	if (SpeekIconHelper.__show) return true;
	    	if (UdpHelper.__viewonly) return true;	
	    	 
	    	
	    	return true;
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	    	boolean rt = false;

	    	if (SpeekIconHelper.__show) return true;
	    	if (UdpHelper.__viewonly) return rt;	

	    	return rt;
	    }
	    @Override
	    public void onLongPress(MotionEvent e) {

	    	if (SpeekIconHelper.__show) return ;
	    	if (UdpHelper.__viewonly) return ; 
	    	
	    	// Long press is forwarded to the mouse helper.
	    	mousehelper.LongPress(e, this);
	    	
	    }
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	            float distanceY) {

	    	if (SpeekIconHelper.__show) return true;
	    	if (UdpHelper.__viewonly) return false;
	    	
	    	// Scrolling drives the mouse helper, and its result becomes the return value.
	    	return mousehelper.Scroll(e1, e2, distanceX, distanceY, this);
	    	

	    }
	    @Override
	    public void onShowPress(MotionEvent e) {
	    	if (SpeekIconHelper.__show) return;
	    	if (UdpHelper.__viewonly) return;	
	    }
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	if (SpeekIconHelper.__show) return true;
	    	if (UdpHelper.__viewonly) return true;	
	    	return false;
	    }
	/**
	 * The gesture detector sees every event first; its result is ignored. The speak icon then gets
	 * the chance to consume the event. In view-only mode, set locally or by the remote "v" flag,
	 * the mouse helper still receives events but with ViewOnly set.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean ishovering = false;
		
		__gesturedetector.onTouchEvent(event);
		if (SpeekIconHelper.TouchEvent(event, this))
		{
			return true;
		}
		
		if (SpeekIconHelper.__show) return true;

			ishovering = UdpHelper.__viewonly;
			if (ViewOnlyByRemote()) ishovering = true;
			
			mousehelper.ViewOnly = ishovering;
			return mousehelper.TouchEvent(event,this);

	}

	/**
	 * Maps block index to the file number last drawn there. AdjuectViewSize clears it, so every
	 * block then reports -1.
	 */
	public static  Hashtable<Integer,Integer> __mapImgLastFileNo = new Hashtable<Integer,Integer>();
	/**
	 * Ports that already have a listener; static, so the list outlives any single view.
	 */
	private static ArrayList<Integer> __clients = new ArrayList<Integer>();

	@Override
	public void onClick(View v) {

		if (UdpHelper.__viewonly) return;	
	}

	/**
	 * Runs on the UI thread through the handler; process is shown as a percentage.
	 */
	void ShowDownloadProcess(final String filename,final String process)
	{
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), String.format("接收文件 %s: %s%%", filename, process), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Consecutive failed screen-block adds, reset by each success.
	 */
	static  int __recivederrorcount = 0;
	void AdjuectViewSize()
	{
		AdjuectViewSize(UdpHelper.__viewwidth,UdpHelper.__viewheight,UdpHelper.__keyviewsale);
		
	}
	/**
	 * Does nothing until the remote size is known. The requested size is clamped to the screen,
	 * shrunk to the remote aspect ratio if asked, and centred. For a 1080x1920 screen and a
	 * 1920x1080 remote: s=min(0.5625, 1.78)=0.5625, giving 1080x607 at top (1920-607)/2=656.
	 */
	void AdjuectViewSize(int width,int height,boolean keepsale )
	{
		if (UdpHelper.RemoteWidthInPixel==0||UdpHelper.RemoteHeightInPixel==0) return;

		if (width<=0) width = UdpHelper.__screenwidth;
		if (height<=0) height = UdpHelper.__screenheight;
		if (width>UdpHelper.__screenwidth) width = UdpHelper.__screenwidth;
		if (height>UdpHelper.__screenheight) height = UdpHelper.__screenheight;
		if (keepsale)
		{
			// keep the remote aspect ratio
			double s1 = width;
			s1 = s1 / UdpHelper.RemoteWidthInPixel;
			double s2 = height;
			s2 = s2 / UdpHelper.RemoteHeightInPixel;

			double s = Math.min(s1, s2);
			width = (int) (UdpHelper.RemoteWidthInPixel * s);
			height = (int) (UdpHelper.RemoteHeightInPixel * s);
			
		}
		int viewleft = (UdpHelper.__screenwidth - width)/2;
		int viewtop = (UdpHelper.__screenheight - height)/2;
		if (
				(width != UdpHelper.__viewwidth)
				||(height != UdpHelper.__viewheight)
				|| (UdpHelper.__viewleft != viewleft)
				|| (UdpHelper.__viewtop != viewtop))
		{
				
			UdpHelper.__viewwidth = width ;
			UdpHelper.__viewheight = height;
			UdpHelper.__viewleft = viewleft;
			UdpHelper.__viewtop = viewtop;
			
			// Only a real change of size or offset notifies the server and clears the per-block
			// file numbers.
			UdpHelper.SendMyScreenSize();
		
			__mapImgLastFileNo.clear();
		
		}

	}
	
	
	/**
	 * Source of the first packet on the main port; the listener compares later packets with the
	 * ip.
	 */
	static long __reciveremoteport = -1;
	public static String __reciveremoteip = null;

	 /**
	  * Last receive time in ms per listening port.
	  */
	 static Hashtable<Integer,Long> __lastrecivetm = new Hashtable<Integer,Long>();
	 
	 /**
	  * Oldest timestamp over all ports, or 0 if no port is registered.
	  */
	 public static synchronized long GetLastReciveTm()
	 {
		
		int n = __lastrecivetm.size(); 
		if (n==0) return 0;
		long rt = System.currentTimeMillis();
		for (Iterator<Integer> ports = __lastrecivetm.keySet().iterator(); ports.hasNext();)
		{
			if (UdpHelper.IsExitApp) return rt;
			int port = ports.next();
			long value = __lastrecivetm.get(port);
			if (value<rt) rt = value;
		}
		
		return rt;
	 }
	 /**
	  * Returns 0 for an unknown port, so the listener sees more than 10 s of silence at once.
	  */
	 public static synchronized long GetLastReciveTm(int port)
	 {
		
		long rt = System.currentTimeMillis();
			
			for (Iterator<Integer> ports = __lastrecivetm.keySet().iterator(); ports.hasNext();)
			{
				if (UdpHelper.IsExitApp) return rt;
				int p = ports.next();
				if (p!=port) continue;
				
				rt = __lastrecivetm.get(port);
				return rt;
			}
			
			return 0;
	 }
	 /**
	  * An unknown port returns the current time itself, which is a very large span.
	  */
	 public static synchronized long GetLastReciveSpan(int port)
	 {
		
		long tm = System.currentTimeMillis();
			
			for (Iterator<Integer> ports = __lastrecivetm.keySet().iterator(); ports.hasNext();)
			{
				if (UdpHelper.IsExitApp) return tm;
				int p = ports.next();
				if (p!=port) continue;
				
				long n =__lastrecivetm.get(port);
				return tm - n;
			}
			
			return tm;
	 }
	 /**
	  * Only refreshes ports already present; it never adds one.
	  */
	 public static synchronized void SetLastReciveTmAsNow()
	 {
		 long tm = System.currentTimeMillis();
			for (Iterator<Integer> ports = __lastrecivetm.keySet().iterator(); ports.hasNext();)
			{
				if (UdpHelper.IsExitApp) return;
				int port = ports.next();
				__lastrecivetm.put(port,tm);
			}
	 }
	 public static synchronized void SetLastReciveTmAsNow(int port)
	 {
		 long tm = System.currentTimeMillis();
		 __lastrecivetm.put(port,tm);
		 
	 }
	/**
	 * Generation counter; each CheckRevData takes the next value and stops once a newer one
	 * exists.
	 */
	public static int __runcheckdatano = 0;
	public class CheckRevData implements Runnable
	{
		/**
		 * Blocks are checked only after 100 ms with no new screen data.
		 */
		static final int __checkspan = 100;

		/**
		 * filemsgno numbers the reports and restarts at 0 whenever the frame or the send try
		 * changes.
		 */
		int filemsgno = 0;
		int screenfileno = -1;
    	int sendtryno = -1;

		CheckRevData() {}
    	
		public void run() {
			
			// a newer checker started later stops this one
			int runcheckdatano;
			synchronized (CheckRevData.class) { runcheckdatano = ++__runcheckdatano; }
			
			while ((!UdpHelper.IsExitApp)){
				
				if (runcheckdatano!= __runcheckdatano) break;
				
				if (UdpHelper.IsExitApp)
				{
					for (int i=0;i<__checkspan;i++)
						Glob.WriteLog("CheckRecive", "Exit");

					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
				}

				
		
				long tmnow = System.currentTimeMillis();
				
				if (tmnow-Fileblocks.__revlasttime > __checkspan)

				{					
					try
					{
						Check(runcheckdatano);
					}catch(Exception e){}
				}

			}
			
		}
		
		/**
		 * With no current frame it reports block state. Otherwise it draws every finished block
		 * into the view. After more than 200 ms of silence it reports block state; otherwise it
		 * sends the lost-block list under key -1 if there is one, or the block state if not.
		 */
		public void Check(int runcheckdatano) {
			
			
			  if (screenfileno != Fileblocks.__revscreenfileno)
			  {
				  filemsgno = 0;
			  }
			  if (sendtryno != Fileblocks.__revscreensendtryno)
			  {
				  filemsgno = 0;
			  }
			  screenfileno = Fileblocks.__revscreenfileno;
	    	  sendtryno = Fileblocks.__revscreensendtryno;
	    	  
	    	  if (sendtryno>0) 
	    	  {
	    		  Glob.WriteLog("CheckRecive", String.format("[%d-%d]checkno:%d",screenfileno,sendtryno,runcheckdatano));

	    	  }
			
			DatagramSocket udp = UdpHelper.GetDefUDP();
			InetSocketAddress address = UdpHelper.__adress;
			
			if (address == null|| udp==null) return;
			
			if (screenfileno< 0||sendtryno< 0) {
			    SendLastBlokFileNo( udp, address,filemsgno );
			    filemsgno++;
			    return;				
			}
			
			  java.util.Hashtable<Integer,Object> screenbitmaps = UdpHelper.__recivescreenblocks.CalScreenBlocks( screenfileno,-1);
			  if (screenbitmaps == null)
			  {
				  SendLastBlokFileNo( udp, address,filemsgno );
				  filemsgno++;
			      return;
			  }
			  boolean redraw = false;
			  for (Iterator<Integer> blocknos = screenbitmaps.keySet().iterator(); blocknos.hasNext();)
			  {
				if (UdpHelper.IsExitApp) return;
				int blockno = blocknos.next();
				if (blockno< 0) continue;
				Object value = screenbitmaps.get(blockno);
				
				if (value instanceof Bitmap )
				{
					Bitmap bmp = (Bitmap)value;
					QualarixView.__view1.SetBitmap( bmp, blockno,  screenfileno);
					redraw = true;
				}
			  }
			  if (redraw)  QualarixView.__view1.postInvalidate();
			  
			  long tmnow =System.currentTimeMillis();
			  if (tmnow-Fileblocks.__revlasttime > 200)
			  {
				    SendLastBlokFileNo( udp, address,filemsgno );
				   filemsgno++;
				  return;

			  }
			  
			  // key -1 holds the list of lost blocks
			  if (screenbitmaps.containsKey(-1))
			  {
			    String backmsg =  (String)screenbitmaps.get(-1);
			    if (sendtryno>0)
			    	Glob.WriteLog("lostblock", String.format("[%d-%d]%s",screenfileno,sendtryno,backmsg));
			    
			    String msg = String.format(
				"from=client\naction=lostblock\nfileno=%d\nblocks=%s\nmsgno=%d\ntryno:%d\n",
		    	screenfileno,backmsg,filemsgno,sendtryno
		    	);

			    UdpHelper.SendMsg(udp, address, msg);

			    
			  }
			  else
			  {
			      SendLastBlokFileNo( udp, address,filemsgno );
				  
			  }
			  filemsgno++;

		      
		}
		
	}
	
	/**
	 * The packet is 4 header bytes (type 9, file number, send try, message number) followed by one
	 * byte per block. For n=4 that is 20 bytes. Each value keeps only its low 8 bits, so a
	 * never-drawn block (-1) is sent as 0xFF.
	 */
	void SendLastBlokFileNo(DatagramSocket udp,InetSocketAddress address,int filemsgno )
	{
		if (udp==null||address==null) return;

		// header: type 9, file no, send try no, message no; then the last file no of each block
		int totalblock = UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen;
		byte[] bytes = new byte[totalblock+4];
		Arrays.fill(bytes, 0, bytes.length, (byte)0);
		for (int i=0;i<totalblock;i++)
		{
			int fileno = -1;
			
			if (__mapImgLastFileNo.containsKey(i))
			{
				fileno = __mapImgLastFileNo.get(i);
			}
			bytes[i+4] =(byte) (fileno &0xFF);
		}
		
		
		bytes[0] = 9;
		bytes[1] =(byte) (Fileblocks.__revscreenfileno &0xFF);
		bytes[2] =(byte) (Fileblocks.__revscreensendtryno &0xFF);
		bytes[3] =(byte) (filemsgno &0xFF);

		UdpHelper.SendMsg(udp, address, bytes);
		
	}
	
}

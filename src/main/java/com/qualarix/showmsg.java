/*
 * Builds the app's pop-up dialogs and sends their answers over UDP through UdpHelper. They cover a
 * single-choice vote whose pick goes to the default address, a list of found servers that starts a
 * connection, a reply window for chat messages, and a purchase reminder. State is kept in static
 * fields: SelectIndex holds the last tapped choice for both the vote list and the server list, ID
 * is sent with a vote, and the chat fields hold the latest sender's details. ShowBuyMsg posts its
 * dialog through the view's handler; the other methods create and show theirs on the calling
 * thread.
 */
package com.qualarix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Static helpers for the vote, server-choice and chat dialogs. All of them build on the context of
 * QualarixView.__view1, so that view must exist before any of them is called.
 */
public class showmsg {
	/**
	 * Only the latest vote dialog is kept, so an end-vote message can close it.
	 */
	private static AlertDialog voteDialog = null;
	public static int SelectIndex = 0;
	public static String ID = null;
	public static boolean connected = false;
	public static String __enabledays = null;

	/**
	 * 显示非模态消息提示框
	 * @param title
	 * @param items
	 */
	public static void ShowAlertMsg(String title,String[] items)
	{
		// A null or empty title is ignored. A title containing Endvote closes the open vote dialog
		// and shows a centred toast; any other title, and also an Endvote title when no vote
		// dialog exists, opens a new vote dialog with that title.
		if(title == null || title.equals(""))
			return;
		if(title.contains("Endvote") && voteDialog!=null)
		{
			voteDialog.dismiss();
			Toast tost = Toast.makeText(QualarixView.__view1.getContext(), "表决已结束!",Toast.LENGTH_LONG);
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.show(); 
		}
		else
		{		
			// Item 0 is drawn checked, so the index is reset to match it for a confirm without any
			// tap.
			SelectIndex = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(QualarixView.__view1.getContext());
		              builder.setTitle(title);
		              builder.setSingleChoiceItems(items,SelectIndex, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog,int which) {
			            	  SelectIndex = which;
			              }});	   
		              builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							        // The reply is '8', then ID, '|' and the chosen index: ID 12
							        // with index 2 gives "812|2", and the first byte is then set
							        // to the raw value 8 in place of the character '8'. ID must be
							        // set before the user confirms.
							        String msg = "8" + ID.toString()+"|"+String.valueOf(SelectIndex);
							        byte[] bytes = msg.getBytes();
							        bytes[0] = 8;
							        UdpHelper.SendMsg(UdpHelper.GetDefUDP(),UdpHelper.__adress, bytes);
							}						
		              });	              
		              builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
							}						
		              });
		              voteDialog = builder.create();
		              voteDialog.show();
		}
	}
	/**
	 * 显示选择服务器地址的窗口
	 */
	public static void showSelectIpForm()
	{
		AlertDialog.Builder build = new AlertDialog.Builder(QualarixView.__view1.getContext());
		build.setTitle("选择一台电脑并连接");

		// There is one list row per entry of Allservers, in the same order.
		int n = QualarixView.__view1.Allservers.size();
		String[]  StrIP = new String[n];
		for(int i=0;i<n;i++)
		{
			// Each server string is split into named values; a complete entry is shown as its host
			// name above "(ip,svrlocal)".
			Hashtable<String,String>values = UdpHelper.GetNameValueCollection(QualarixView.__view1.Allservers.get(i), "[|]", "->");
			String host=values.get("host");
			String ip=values.get("ip");
			String svrlocal=values.get("svrlocal");
			// An entry missing host, ip or svrlocal is listed as it came, so positions still
			// line up with Allservers and SelectIndex indexes it directly.
			if(host!=null && ip!=null && svrlocal!=null)
				StrIP[i] = String.format("%s\n(%s,%s)", host,ip,svrlocal);				
			else
				StrIP[i] = QualarixView.__view1.Allservers.get(i);
		}
		build.setSingleChoiceItems(StrIP, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				SelectIndex = which;
			}});
		build.setPositiveButton("连接", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is drawn checked, but SelectIndex only changes when an item is tapped;
				// ConnInternetSvr sets it to 0 before it asks for this list.
				QualarixView.__view1.__svrinfofromnet = QualarixView.__view1.Allservers.get(SelectIndex);
				// Connecting runs on a new thread so the click returns at once; its result is
				// stored in the static connected flag.
				new Thread(new Runnable() { // connecting waits up to 40 s for the host
					public void run() {
						connected = QualarixView.__view1.StartConnect();
					}
				}).start();
			}						
		});		 
		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the server choice ends the whole process.
				System.exit(0);
			}						
		});
		build.create().show();	
	}
	
	/**
	 * These static fields keep the last parsed message; each is overwritten only when a new
	 * message supplies it.
	 */
	static String [] _chatMsg = null;
	static String SendID = null;
	static String SendMsg = null;
	static String Name = null;
	static String Ip = null;
	static String msgport = null;
	static EditText _txt = null;
	/**显示聊天窗口
	 * 比如：00~Chatmsg~xxxx
	 * @param ChatMsg
	 */
	public static void showChatForm(String ChatMsg)
	{
		// Example: "7~Chatmsg~hi" splits into {"7","hi"}. A first part that is not a whole number
		// drops the message, and a message with no text part keeps the previous SendMsg.
		String[] chatMsg = ChatMsg.split("~Chatmsg~");
		if(chatMsg.length==0 || !isInteger(chatMsg[0]))
			return;
		_chatMsg = chatMsg;
		SendID = _chatMsg[0];
		if(_chatMsg.length>1)
		{
			SendMsg = _chatMsg[1];
		}
		if(Integer.parseInt(SendID)==-1) //等于-1表示是会议主持人发来的。
		{
			Name="会议主持人";
		}
		else
		{
			// The sender's info is a comma list read in order as address, message port and display
			// name; a missing trailing field keeps the previous sender's value.
			String SendUserInfo = UdpHelper.GetUserInfoByID(Integer.parseInt(SendID));
			if(SendUserInfo!=null && SendUserInfo.contains(","))
			{
				String [] SendUserInfoStr = SendUserInfo.split(",");
				if(SendUserInfoStr.length>0)
				{
					Ip = SendUserInfoStr[0];		
				}
				if(SendUserInfoStr.length>1)
				{
					msgport = SendUserInfoStr[1];			
				}
				if(SendUserInfoStr.length>2)
				{
					Name = SendUserInfoStr[2];			
				}
			}
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(QualarixView.__view1.getContext());
          builder.setTitle("收到 "+Name+" 的消息：");             
          builder.setMessage(SendMsg);
          LayoutInflater inflate = LayoutInflater.from(QualarixView.__view1.getContext());		
	  	  View sendView = inflate.inflate(R.layout.msgchat, null);
	  	  // each dialog answers its own sender with its own text, whatever arrives after it
	  	  final EditText txt = _txt = (EditText )sendView.findViewById(R.id.msgTxt);
	  	  final String sendID = SendID, ip = Ip, port = msgport;
	  	  
	  	  builder.setView(sendView);
	  	  builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					String txtMsg=null;
					if(txt!=null)
					txtMsg = txt.getText().toString();
					
					if(TextUtils.isEmpty(txtMsg))
					{
						Toast tost = Toast.makeText(QualarixView.__view1.getContext(), "消息不能为空!",Toast.LENGTH_LONG);
						tost.setGravity(Gravity.CENTER, 0, 0);
						tost.show(); 
					}
					else
					{
						boolean sent=false;
						// Sender -1 is answered through the default address as "89|<my
						// id>|0|<text>"; any other sender is answered directly at its own address
						// and port as "<my id>~Chatmsg~<text>", the same format this method
						// parses.
						if(Integer.parseInt(sendID)==-1)
						{
							//发送给会议主机
							
							String msg = "89"+"|" +String.valueOf(UdpHelper.__myidofserver)+"|0|"+txtMsg;						
							byte[] bytes = null;
							try {
								bytes = msg.getBytes("unicode");
								// In UTF-16 the first two bytes are the byte-order mark; they are
								// replaced by the raw values 8 and 9.
								bytes[0] = 8;
								bytes[1] = 9;
							} catch (UnsupportedEncodingException e) {								
								e.printStackTrace();
							}						
							sent = UdpHelper.SendMsg(UdpHelper.GetDefUDP(),UdpHelper.__adress, bytes);
						}
						else if(isInteger(port))
							sent = UdpHelper.SendMsg(UdpHelper.GetDefUDP(), ip, Integer.parseInt(port), String.valueOf(UdpHelper.__myidofserver) + "~Chatmsg~" + txtMsg);
						// A port that is not a number skips the send and leaves sent false, so the
						// failure toast appears.
						if(sent)
						{
							Toast tost = Toast.makeText(QualarixView.__view1.getContext(), "发送成功!",Toast.LENGTH_LONG);
							tost.setGravity(Gravity.CENTER, 0, 0);
							tost.show();
						}
						else
						{
							Toast tost = Toast.makeText(QualarixView.__view1.getContext(), "发送失败!请检查网络连接!",Toast.LENGTH_LONG);
							tost.setGravity(Gravity.CENTER, 0, 0);
							tost.show();
						}
					}
				}						
			});
	          builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}						
			});
	          builder.create().show();	
	}
	
	/**
	 * A null or out-of-range value also fails to parse and returns false.
	 */
	private static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public static void ShowBuyMsg(String enabledays) {
		// Nothing is shown unless __enabledays is set; a value that is not a whole number makes
		// the parse throw NumberFormatException to the caller.
		if(__enabledays==null || __enabledays.length()==0)
			return;
		Integer.parseInt(__enabledays);
		// The purchase reminder is off for the flavours that clear __showbuymsg.
		if(!Glob.__showbuymsg)
			return;
		
		final Context context = QualarixView.__view1.getContext();
		
		final String title = context.getString(R.string.buy_title);
		String msg = context.getString(R.string.buy_context);
		msg = msg + "\n\n";
		msg = msg + context.getString(R.string.buy_bottom);
		// Every "[n]" in the combined text becomes the __enabledays value.
		final String text = msg.replace("[n]", __enabledays);
		// The dialog is created inside the posted Runnable, on the thread that runs the view's
		// handler; the strings are prepared before posting.
		QualarixView.__view1.handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setTitle(title);
				build.setMessage(text);
				build.setPositiveButton("知道了", null);
				build.create().show();
			}
		});
	}
}

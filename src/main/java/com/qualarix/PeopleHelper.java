/*
 * Shows a dialog listing online users and opens a chat dialog for the chosen one. showPeopleList
 * takes the list string from the remote view, and FillPeopleList puts the server host first,
 * followed by each user. When a row is clicked, the name, id, ip and port are parsed back out of
 * the displayed text. SendMessage closes the list and sends the typed text. Text for the server
 * (id -1) goes to the server address as tagged UTF-16 bytes; text for a peer goes straight to its
 * ip and port. The static dialist must be set by showPeopleList before SendMessage runs.
 */
package com.qualarix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class PeopleHelper {
	/**
	 * Set by showPeopleList and dismissed in SendMessage.
	 */
	private static AlertDialog dialist = null;
	/**
	 * Editor of the most recently opened chat dialog, which the send handler reads.
	 */
	static EditText _txtMsg = null;
	
    public static void showPeopleList(final Context context,final EditText txtMsg,final View view) {
    	String userlist = QualarixView.__view1.QueryUserOnline();
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle("在线人员列表(点击交流)");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.peoplelist,null);
        ListView peoplelist = (ListView) dialogView.findViewById(R.id.listCity);
        FillPeopleList(userlist,peoplelist,context,txtMsg,view);
        build.setView(dialogView);     
        dialist = build.create();
        dialist.show();
    }
    
    public static void FillPeopleList(String userlist,final ListView peoplelist,final Context context,final EditText txtMsg,final View view) {
    	  // Without a known server address the list gets no adapter or click handler, so it stays
    	  // empty.
    	  if (UdpHelper.__adress == null) return;
    	  InetAddress svraddress = UdpHelper.__adress.getAddress();
    	  if (svraddress == null) return;
    	  String svrip = svraddress.getHostAddress();
    	  if (svrip == null) return;
    	  int svrport = UdpHelper.__adress.getPort();
    	  
    	  String[] users = userlist.split(";");
          ArrayList<HashMap<String,String>> listData   = new ArrayList<HashMap<String,String>>();
          
          HashMap<String,String> hmItem; 
    	  
    	  hmItem = new HashMap<String,String>();
          hmItem.put("name","服务主机(PC电脑)");
          hmItem.put("ip",String.format("%s(%d)",svrip,svrport));
          listData.add(hmItem);
    	  
          for(int i=0;i<users.length;i++){    	
        	  String user = users[i];
        	  if (user == null) continue;
        	  
        	  String[] ss = user.split(",");
        	  if (ss.length >= 4){
        		  String ip = ss[0];
        		  String port = ss[1];
        		  String name = ss[2];
        		  String id = ss[3];
        		  
        		  name += "(";
        		  name += id;
        		  name += ")";
        		  
        		  // Your own entry is marked with a leading "(*)", which the click handler strips.
        		  if (Integer.parseInt(id) == UdpHelper.__myidofserver){
        			  name = "(*)" + name;
        		  }
        		  
        		  hmItem = new HashMap<String,String>();
        		  hmItem.put("name",name);
        		  hmItem.put("ip",ip + "(" + port + ")");
                  listData.add(hmItem);
        	  }        	  
          }
          peoplelist.setAdapter(new SimpleAdapter(context,listData,android.R.layout.simple_list_item_2,
                                  new String[]{"name","ip"},new int[]{android.R.id.text1,android.R.id.text2}));
          
          peoplelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@SuppressWarnings("unchecked")
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				HashMap<String,String> SelectItem = (HashMap<String,String>)peoplelist.getItemAtPosition(position);
    				String strSelname = SelectItem.get("name");
    				String strSelIP = SelectItem.get("ip");
    				
    				String SelectID = "-1";
    				String SelectIP = null;
    				String SelectPort = null;
    				
    				// Parsing example: "(*)host(7)" becomes "host(7)", then "host(7(" after ")" is
    				// turned into "(", and splitting on "(" gives ["host","7"]. So the name is
    				// host and the id is 7.
    				strSelname = strSelname.replace("(*)", "");

    				if (strSelname.contains("(")){
    					strSelname = strSelname.replace(")", "(");
    					String[] namestr =strSelname.split("\\(");
   					    if (namestr.length > 0) 
	 					    strSelname = namestr[0];
       					if (namestr.length > 1) // the id is the last bracket; the name may hold others
   	 					    SelectID = namestr[namestr.length - 1];
    				}
    				
					if (strSelIP.contains("(")){
						String[] ipstr = strSelIP.split("\\(");
				        if (ipstr.length > 0) 
   					      SelectIP = ipstr[0];
   					    if (ipstr.length > 1) 
   					      SelectPort = ipstr[1].replace(")","").trim();
    				}

					// The server row has no number: its name splits into the host label and
					// "PC电脑", so the id is set to -1, which SendMessage treats as the server.
					if (SelectID.contains("PC电脑")) SelectID = String.valueOf(-1);

   					// Picking your own entry shows a toast and leaves the list open.
   					if (Integer.parseInt(SelectID) == UdpHelper.__myidofserver){
    					 Toast tost = Toast.makeText(context, "不能和自己会话!",
	                          Toast.LENGTH_LONG);
                         tost.setGravity(Gravity.CENTER, 0, 0);
                         tost.show();
    					 return;
    				}
   					SendMessage(strSelname,SelectIP,SelectPort,SelectID,context,txtMsg,view);
          }});
    }
    
    public static void SendMessage(String name,final String ip,final String port,final String ID,final Context context,final EditText txtMsg,final View view){
    	// Closes the list first, so a new chat requires reopening the list through showPeopleList.
    	dialist.dismiss();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("与 " + name + " 对话");

        View chatView = LayoutInflater.from(context).inflate(R.layout.msgchat,null);
        // The send button reads this static field rather than a local, so it follows the latest
        // inflated chat editor.
        _txtMsg = (EditText) chatView.findViewById(R.id.msgTxt);
        builder.setView(chatView);

        builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String msgStr = null;
		        if (_txtMsg != null)
		        {
		        	msgStr = _txtMsg.getText().toString();
		        }
		        // isEmpty also covers msgStr being null when no editor was found.
		        if (TextUtils.isEmpty(msgStr))
		        {
		        	   Toast tost = Toast.makeText(context, "消息不能为空!",
		                       Toast.LENGTH_LONG);
		                    tost.setGravity(Gravity.CENTER, 0, 0);
	         		        tost.show();
		        } else
		        {
		        	    boolean sent = false;
		        		if (Integer.parseInt(ID) == -1){
		            		// Server-bound text has the form "89|<own id>|0|<text>" and is encoded
		            		// as UTF-16 bytes.
		            		String msg = "89|" + String.valueOf(UdpHelper.__myidofserver) + "|0|" + msgStr;
		            		byte[] bytes = null;
		            		try {
								bytes = msg.getBytes("unicode");
							} catch (UnsupportedEncodingException e) {}
							// the first two bytes (byte order mark) are replaced by the packet tag
							bytes[0] = 8;
						    bytes[1] = 9;
							sent = UdpHelper.SendMsg(UdpHelper.GetDefUDP(),UdpHelper.__adress,bytes);
		            	}
		            	else {
		            		// Peer-bound text is "<own id>~Chatmsg~<text>" and is sent to the ip
		            		// and port parsed from the row.
		            		String msg = String.valueOf(UdpHelper.__myidofserver) + "~Chatmsg~" + msgStr;
				        	sent = UdpHelper.SendMsg(UdpHelper.GetDefUDP(),ip,Integer.parseInt(port),msg);		            		
		            	}
		        		
		        		// The toast reports only what SendMsg returned; no reply from the receiver
		        		// is awaited.
		        		if (sent){
	                         Toast tost = Toast.makeText(context, "发送成功!",
	                          Toast.LENGTH_LONG);
                             tost.setGravity(Gravity.CENTER, 0, 0);
         		             tost.show();
		        		}
		        		else{
        		    		 Toast tost = Toast.makeText(context, "发送失败!请检查网络连接!",
	                          Toast.LENGTH_LONG);
                             tost.setGravity(Gravity.CENTER, 0, 0);
         		             tost.show();		        			
		        	    }
				}
			}	        
        });

        // Closing the chat dismisses only this dialog; the list was already closed.
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}          
        });
        builder.create().show();
    }
}

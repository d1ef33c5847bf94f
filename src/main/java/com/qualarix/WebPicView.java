/*
 * Connects to a remote host over HTTP, repeatedly downloads screen captures and paints them, while
 * passing touches on to a mouse helper. A background thread started by the constructor runs
 * fillscreen. It first obtains a user id, either straight from the host on port 7090 or, when the
 * address contains "@", through a relay on port 9000. It then requests captures until the app
 * exits or a newer instance replaces the static __view. setpostion splits each response into
 * numbered image blocks, which SetBitmap draws into a shared bitmap under the view's lock; onDraw
 * paints that bitmap at the offset set by AdjuectViewSize, and these methods share layout and
 * remote size through static UdpHelper fields.
 */
package com.qualarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.qualarix.web.Login;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebPicView extends View implements GestureDetector.OnGestureListener
{
	/**
	 * Written by SetBitmap on the worker thread and read by onDraw; both methods are synchronized
	 * on this view, so a half-drawn frame is never painted.
	 */
	Bitmap __bmp=null;//解码后的图片

	public WebPicView(Context context) 
	{
		super(context);
		// fillscreen keeps looping only while __view still refers to this object, so constructing
		// a newer view ends the older view's loop.
		__view=this;	
		setKeepScreenOn(true);	
		ges = new GestureDetector(context, this);
		webmousehelper=new WebMouseHelper();
	
		// Network work runs off the UI thread; results reach the screen only through
		// postInvalidate.
		new Thread(new Runnable(){
			public void run(){
				fillscreen();
			}
		}).start();

	}

	/// <summary> 打开新的远程画面窗口并关闭当前窗口 </summary>
	public void SetScreenOnthread()
	{
		Intent tmpintent=new Intent();
		// The credentials are copied into the statics before the new activity starts, because the
		// new view's fillscreen reads __ip and __pass from them.
		__ip=Login.ipstr;
		__pass=Login.pwdstr;
		tmpintent.setClass(Glob.__longincontext, WebPicActivity.class);
		Glob.__longincontext.startActivity(tmpintent);
		((Activity)__view.getContext()).finish();
	}
	
	public String QueryColor()
	{
		return color;
	}
	
	//是否是只看不动
	public boolean ViewOnlyByRemote()
	{
		// Any value containing "1" counts as view-only, and null counts as interactive.
		if(__viewonly==null) return false;
		if(__viewonly.contains("1")){
			return true;
		}
		else{
			return false;
		}
	}
	
	// 在窗口静态文本现实消息
	void ShowMsg(String txt)
	{
		msg=txt;
		// postInvalidate rather than invalidate makes this callable from the worker thread.
		postInvalidate();
	}
	
	// 填充客户区
	void fillscreen()
	{
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		
		String returnstr;
		// After the one-second pause, a run whose view has already been replaced stops here.
		if(__view!=this) return;
		try
		{
			 client = new DefaultHttpClient();	
			// 1.连接服务器,得到连接ID。
			if(__ip.contains("@")){
				ShowMsg("正在穿越互联网查询您的电脑...");
				String nip=Glob.GetValue(getContext(),"netip");
				if((nip!=null)&&(nip.length()>0)) UdpHelper.__netip=nip;
				// In relay mode, the relay at the stored netip is queried with the account and
				// password, and the first comma-separated field of the reply becomes userid.
				url=String.format("http://%s:9000/index.php?what=mycomputer.xml&mail=%s&pass=%s&view=t",UdpHelper.__netip,URLEncoder.encode(__ip,"UTF-8"),URLEncoder.encode(__pass,"UTF-8"));
				url=url.replace("\n","");
				try{
					returnstr=Glob.DownToText(url);
				}catch(Exception ex){
					ShowMsg("互联网穿越服务器连接失败!");
					return;
				}
				ShowMsg("正在连接您的远程主机...");
				if(returnstr.contains(",")){
					userid=returnstr.split(",")[0];
				}
				
				url=String.format("http://%s:9000/index.php?what=connectsvr.xml&svrid=%s&view=t",UdpHelper.__netip,userid);
				url=url.replace("\n","");
				// The reply is inspected only if it contains a newline; then the text after the
				// first "=" on its first line replaces userid, so a first line "id=42" gives "42".
				returnstr=Glob.DownToText(url);
				if(returnstr.contains("\n")){
					returnstr=returnstr.split("\n")[0];
					if(returnstr.contains("=")){
						userid=returnstr.split("=")[1];
					}
				}
			}else{
				ShowMsg("正在连接您的远程主机...");
				url=String.format("http://%s:7090/action=connect&password=%s",__ip,URLEncoder.encode(__pass,"UTF-8"));
				try {
					// If this fails, userid keeps its earlier value (null on a first run), and the
					// check below reports the failure.
					userid=Glob.DownToText(url);
	            } catch (Exception e) {
	            	ShowMsg("您的远程主机连接失败!");
	            }
			}
				
			if(userid!=null&&userid.contains("=")){
				// Strips a "key=" prefix, so "id=7" becomes "7"; a reply without "=" is kept as it
				// is.
				userid=userid.split("=")[1];
			}
			if(userid==null||userid.length()==0){
				if(__ip.contains("@")){
					ShowMsg("根据您的用户名和密码未找到远程主机!");
				}else{
					ShowMsg("连接失败，请检查密码是否正确!");
				}
				return;
			}
			webmousehelper._userid=String.valueOf(userid);
			
			//2.设置图象的高和宽。
			UdpHelper.__keyviewsale = Glob.GetValueAsBoolean(getContext(), "AspectRatio", true);
			do
			{
				UdpHelper.__viewwidth = getWidth();
				UdpHelper.__viewheight = getHeight();
				// The configured resolution replaces the view size only when both the screenWidth
				// and screenHeight settings compare unequal to the literal "" and the fullscreen
				// setting is false.
				if(!(Glob.GetValue(__view.getContext(),"screenWidth")!="")
						|| !(Glob.GetValue(__view.getContext(),"screenHeight")!="")){
				}else if(!Glob.GetValueAsBoolean(__view.getContext(),"fullscreen",true)){
					//读取配置单的分辩率
					UdpHelper.__viewwidth=Glob.ConvStrToInt(Glob.GetValue(__view.getContext(),"screenWidth"),UdpHelper.__viewwidth);
					UdpHelper.__viewheight=Glob.ConvStrToInt(Glob.GetValue(__view.getContext(),"screenHeight"),UdpHelper.__viewheight);
				}
				// Clamps the requested size to the screen and applies the aspect ratio, rewriting
				// the __viewwidth and __viewheight values that the capture URL then sends.
				AdjuectViewSize();
				// 3.取服务器的图象。
				url=String.format("http://%s:7090/action=newcapture&c=%s&userid=%s&w=%d&h=%d",__ip,color,userid,UdpHelper.__viewwidth, UdpHelper.__viewheight);
				webmousehelper.urlHeader=String.format("http://%s:7090",__ip);
				if(__ip.contains("@")){
					// In relay mode, both the capture URL and the mouse helper's base URL are
					// redirected to the relay's host and port.
					url=url.replace(__ip+":7090",UdpHelper.__netip+":9000");
					webmousehelper.urlHeader=String.format("http://%s:9000",UdpHelper.__netip);
				}
				url=url.replace("\n","");
				
				if(UdpHelper.IsExitApp) return;
				byte[] tmpbytes=downbytes(url);
				// A failed download shows a message and retries after a second; continue still
				// checks the loop condition, so exiting or replacing the view ends the retries.
				if(tmpbytes==null){
					msg="主机无应答！请检查服务是否开启！";
					postInvalidate();
					try {
						Thread.sleep(1000); // before the next try
					} catch (InterruptedException e) {
					}
					continue;
				}
				// Static, so once set it stays true across instances, and onDraw stops drawing the
				// status text.
				IsConnected=true;
				
				// 4.显示图象。
				setpostion(tmpbytes);
				postInvalidate();
			}while(!UdpHelper.IsExitApp && __view==this);
		}
		catch (ClientProtocolException e) 
		{
			ShowMsg("您的远程主机连接失败!");
		}
		catch (IOException e) 
		{
			ShowMsg("您的远程主机连接失败!");
		}
	}

	/**
	 * Created anew at each fillscreen run; downbytes sends every capture request through it.
	 */
	HttpClient client=null;
	public String url=null;
	public String userid=null;

	/// <summary> 自动调整显示窗口屏幕相对位置 </summary>
	void AdjuectViewSize()
	{
		AdjuectViewSize(UdpHelper.__viewwidth,UdpHelper.__viewheight,UdpHelper.__keyviewsale);
	}
	/// <summary> 自动调整显示窗口屏幕相对位置 </summary>
	void AdjuectViewSize(int vieww, int viewh, boolean keepsale)
	{
		// Does nothing until a frame has reported the remote size, which also avoids dividing by
		// zero below.
		if(UdpHelper.RemoteWidthInPixel==0 || UdpHelper.RemoteHeightInPixel==0) return;
		int tmpwidth=0;
		int tmpheight=0;
		if(vieww>0||viewh>0)
		{
			tmpwidth=vieww;
			tmpheight=viewh;
		}
		// A non-positive dimension falls back to the screen size, and each dimension is then
		// capped at the screen size.
		if(tmpwidth<=0) {
			tmpwidth=UdpHelper.__screenwidth;
		}
		if(tmpheight<=0){
			tmpheight=UdpHelper.__screenheight;
		}
		if(tmpwidth>UdpHelper.__screenwidth){
			tmpwidth=UdpHelper.__screenwidth;
		}
		if(tmpheight>UdpHelper.__screenheight){
			tmpheight=UdpHelper.__screenheight;
		}

		if(keepsale)//保持比例
		{
			//根据等比调整显示框大小的显示
			double salew=tmpwidth;
			salew/= UdpHelper.RemoteWidthInPixel;
			double saleh=tmpheight ;
			saleh /=UdpHelper.RemoteHeightInPixel;
			// The smaller ratio fits the whole image; a 1920x1080 remote on an 800x600 screen
			// gives min(0.4167, 0.5556), so 800x450, then left 0 and top 75.
			double tmpsale= Math.min(salew, saleh);

			tmpwidth=(int)(tmpsale* UdpHelper.RemoteWidthInPixel);
			tmpheight=(int)(tmpsale* UdpHelper.RemoteHeightInPixel);
		}											 

		//居中显示
		int tmpleft=(UdpHelper.__screenwidth-tmpwidth)/2;
		int tmptop=(UdpHelper.__screenheight-tmpheight)/2;
		
		//如果大小不相等或原点不相等,则要重新设置相关变量
	    if(tmpwidth!=UdpHelper.__viewwidth || tmpheight!= UdpHelper.__viewheight || UdpHelper.__viewleft!=tmpleft || UdpHelper.__viewtop!=tmptop){
	        UdpHelper.__viewwidth=tmpwidth;
	        UdpHelper.__viewheight=tmpheight;
	        UdpHelper.__viewleft=tmpleft;
	        UdpHelper.__viewtop=tmptop;
	    }
	}

	/// <summary> 处理接收到图象数据为一个完整的位图。 </summary>
	void setpostion(byte[] filebytes)
	{
	    //开头: 宽(2字节)+高(2字节); 从尾部向前依次: 块数据+块长度(3字节)+块号(1字节)
	    int postion=filebytes.length;
	    // Responses of ten bytes or fewer are ignored; the two upper bytes of each size are
	    // zeroed, so only the two header bytes contribute.
	    if(postion<=0 || postion<=10)  return;
		
	    int bytelen=4;
	    byte[] bytewith=new byte[4];
	    bytewith[0]=filebytes[0];
	    bytewith[1]=filebytes[1];
	    bytewith[2]=0;
	    bytewith[3]=0;
	    byte[] byteheight=new byte[4];
	    byteheight[0]=filebytes[2];
	    byteheight[1]=filebytes[3];
	    byteheight[2]=0;
	    byteheight[3]=0;
	    
		int width= Glob.ByteToInt(bytewith);
		int height=Glob.ByteToInt(byteheight);
	    // A change in remote size updates the stored dimensions and recomputes the layout before
	    // any block is placed.
	    if(UdpHelper.RemoteWidthInPixel!=width || UdpHelper.RemoteHeightInPixel!=height)
	    {
	    	UdpHelper.RemoteWidthInPixel=width;
	        UdpHelper.RemoteHeightInPixel=height;
	        AdjuectViewSize();
	    }
	    
	    // The loop ends only through a return: the exit flag, a block number out of range, a
	    // length that is negative or not below the remaining position, or the position going
	    // negative.
	    do{
	            if(UdpHelper.IsExitApp) return;
	            
				ByteArrayOutputStream byteoutstream=new ByteArrayOutputStream();       			
				byteoutstream.write(filebytes, postion - bytelen, bytelen);
				byte[] blockhead=byteoutstream.toByteArray();	
				
				// Array elements are signed bytes, so values above 127 become negative and stop
				// parsing.
				int blockno=blockhead[3];
				if(blockno<0 || blockno>=UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen) return;
	            blockhead[3]=0;
	            
	            // Clearing byte 3 leaves only the three length bytes in the value; a trailer
	            // holding length 22 at the end of a 30-byte response moves the position to 4 and
	            // reads the block from bytes 4 to 25.
	            int blocklen= Glob.ByteToInt(blockhead);
	            //前3字节是块的长度，第4字节是块号。
	            if(blocklen<0 || blocklen>=postion) return;
	            
	            postion-=blocklen + bytelen;
	            if(postion<0) return;
	            
	            byteoutstream=new ByteArrayOutputStream();
	            
	            byteoutstream.write(filebytes, postion, blocklen);
	            byte[] byteblockbuf=byteoutstream.toByteArray();
	            // decodeByteArray returns null for data it cannot decode, and SetBitmap ignores a
	            // null bitmap.
	            Bitmap tmpbmp=BitmapFactory.decodeByteArray(byteblockbuf, 0, byteblockbuf.length);
		            
	        	SetBitmap(tmpbmp, blockno);
	    }while(true);
	}

	
	
	//读取网页文本
	public String getHtmlCode(final String httpUrl) throws IOException {

        String htmlCode = "";
        URL url = new URL(httpUrl);
        String inputLine = "";
        BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream()));

        // readLine drops line breaks, so lines come back joined with no separator; setting the
        // exit flag stops the read early.
        while ((inputLine = in.readLine()) != null && !UdpHelper.IsExitApp) {
            htmlCode += inputLine;
        }

        in.close();
        return htmlCode;

    }
	
	byte[] downbytes(String posturl)
	{
		InputStream instream=null;
		try{
			
			HttpGet tmphttpget=new HttpGet(posturl);
			// Any exception here, including one from a client not yet created, makes the method
			// return null.
			HttpResponse responset=client.execute(tmphttpget);//得到HttpClient回复的HTTP对像(响应对像)
		    HttpEntity entity=responset.getEntity();//从HTTP响应类中得到返回的消息实体
		    if(entity != null){//消息实体存在才读取
		    	instream= entity.getContent();//得到输入流
		    }
		}catch(Exception ec){return null;}
		if(instream==null) return null;
		ByteArrayOutputStream byteout=new ByteArrayOutputStream();	
		byte[] tmpbyte=new byte[1024];
		int len=0;
		do
		{
			try {
				len = instream.read(tmpbyte, 0, tmpbyte.length);
			} catch (IOException e) {
				try {
					instream.close(); // gives the connection back for the next frame
				} catch (IOException e2) {
				}
				return null;
			}
			// A read of zero or fewer bytes, or the exit flag, ends the loop; the bytes gathered
			// so far are returned.
			if(len<=0 || UdpHelper.IsExitApp) break;
			byteout.write(tmpbyte, 0, len);
		}while(true);
		try {
			instream.close();
		} catch (IOException e) {
		}
		
		return byteout.toByteArray();
	}
	
	@Override
	protected synchronized void onDraw(android.graphics.Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.drawColor(android.graphics.Color.BLACK);
		if(__bmp!=null){
			int viewwidth=__bmp.getWidth();
			int viewheight=__bmp.getHeight();
			// Drawn at its natural size, offset by __viewleft and __viewtop, so any centering
			// comes from AdjuectViewSize.
			canvas.drawBitmap(__bmp, new Rect(0, 0, viewwidth, viewheight), new Rect(UdpHelper.__viewleft, UdpHelper.__viewtop, UdpHelper.__viewleft+viewwidth, UdpHelper.__viewtop+viewheight), null);
			// The cursor and speech icons are decoded from resources on every draw.
			Bitmap tmpcursor = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			webmousehelper.Draw(canvas,tmpcursor,this);
		}
		Bitmap tmpspeek = BitmapFactory.decodeResource(getResources(), R.drawable.msger);
		SpeekIconHelper.Draw(canvas,tmpspeek);
		
		// The status text shows only until the first successful capture.
		if(!IsConnected){
			Paint paint=new Paint();
			paint.setColor(android.graphics.Color.WHITE);
			canvas.drawText(msg, 20, 45, paint);
		}
	}

	/// <summary> 锁此对像变量 </summary>
	public synchronized void  SetBitmap(Bitmap bmp, int blockno)
	{
		if(bmp==null || bmp.isRecycled()) return;
		if(blockno<0 || blockno>=UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen) return;

	    // The frame is recreated when its size no longer matches the view size, so a layout change
	    // drops every block drawn before it.
	    if(__bmp!=null){
	    	if(__bmp.isRecycled()){
	    		__bmp=null;
	    	}else if(__bmp.getWidth()!=UdpHelper.__viewwidth){
	    		__bmp=null;
	    	}else if(__bmp.getHeight()!=UdpHelper.__viewheight){
	    		__bmp=null;
	    	}
	    	
	    }
		if(__bmp==null){
			__bmp=Bitmap.createBitmap(UdpHelper.__viewwidth, UdpHelper.__viewheight, Bitmap.Config.RGB_565);
		}
		
	    // 计算应该加到的矩行(方块)位置
	    Rect rect=GetBmpBlockRect(UdpHelper.__viewwidth,UdpHelper.__viewheight,blockno);
	    int bmpwidth=0;
		int bmpheight=0;
		try
		{
			bmpwidth=bmp.getWidth();
			bmpheight=bmp.getHeight();
		}
		catch(Exception ex)
		{
			bmpwidth=0;
		}
	
		if(bmpwidth==0 || bmpheight==0) {
			return;
		}
		
		try{
			Canvas canvas=new Canvas(__bmp);   
			canvas.drawBitmap(bmp, new Rect(0, 0, bmpwidth, bmpheight),rect, null);
			// The decoded block is recycled once copied in, so callers must not use it afterwards.
			bmp.recycle();
		}catch(Exception ex){}
	}

	// 计算图片所处的方块位置
	Rect GetBmpBlockRect(int vieww,int viewh,int blockno){
	    Rect rect=new Rect(0,0,vieww,viewh);

	    if(blockno<0 || blockno>=UdpHelper.perblockonelineonscreen*UdpHelper.perblockonelineonscreen) return rect;

	    // Blocks form a square grid with perblockonelineonscreen cells per side, numbered row by
	    // row; with 3 per side at 800x600, block 5 gives x=2 and y=1, so left 532 and top 200.
	    int x=blockno % UdpHelper.perblockonelineonscreen;
	    int y=blockno / UdpHelper.perblockonelineonscreen;
	    
	    int _screenwidth=vieww / UdpHelper.perblockonelineonscreen;
	    int _screenheight=viewh / UdpHelper.perblockonelineonscreen;
	    
	    rect.left= x * _screenwidth;
	    rect.top= y * _screenheight;
	    rect.right=rect.left + _screenwidth;
	    rect.bottom=rect.top + _screenheight;
	    
        // The last column and the last row take up the remainder of the integer division, so in
        // the example above right becomes 800, not 798.
        if(x==UdpHelper.perblockonelineonscreen-1){
            rect.right=vieww;
        }
        if(y==UdpHelper.perblockonelineonscreen-1){
            rect.bottom=viewh;
        }

	    return rect;
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) 
	{
		ges.onTouchEvent(event);
		
		SpeekIconHelper.TouchEvent(event,this);
		boolean handled;
		// While the speech icon overlay is shown, touches are consumed and never reach the mouse
		// helper.
		if(SpeekIconHelper.__show){
			handled=true;
		}else{
	
			boolean viewonly=UdpHelper.__viewonly;
			// The input is view-only if either the local flag or the remote setting says so.
			if(ViewOnlyByRemote()) viewonly=true;
			
			webmousehelper.ViewOnly=viewonly;
			handled=webmousehelper.TouchEvent(event,this);
		}
		return handled;
	}

	public boolean onDown(MotionEvent e)
	{
		return true;
	}



	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Flings are never handled, whatever the view-only flag says.
		if(UdpHelper.__viewonly) return false;
		return false;
	}



	public void onLongPress(MotionEvent e)
	{
		if(UdpHelper.__viewonly) return;
		webmousehelper.LongPress(e,this);
	}



	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if(UdpHelper.__viewonly) return false;
		return webmousehelper.Scroll(e1, e2, distanceX, distanceY,this);
	}



	public void onShowPress(MotionEvent e)
	{
		if(UdpHelper.__viewonly) return;
	}


	//单击
	public boolean onSingleTapUp(MotionEvent e) 
	{
		// In view-only mode a tap is reported as consumed; otherwise it is left unhandled here.
		if(UdpHelper.__viewonly) return true;
		return false;
	}

	public static String __ip;
	public static String __pass;

	/// <summary> 此类此类唯一的一个实例变量 </summary>
	public static WebPicView __view=null;
	
	public static boolean IsConnected=false;
	
	private GestureDetector ges=null;
    /// <summary> 处理键盘鼠标件辅助类 </summary>
    private WebMouseHelper webmousehelper=null;
    
	public String __viewonly =null;
	/**
	 * Sent as the c parameter of every capture request and returned by QueryColor.
	 */
	public String color="3";
	private String msg="(http://m.remotedesk.example)";
}

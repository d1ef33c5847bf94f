/*
 * Turns touch gestures on a view into remote mouse actions, each sent as a request URL built from
 * urlHeader and _userid and passed to Glob.DownToText, and keeps a remote cursor position
 * RemoteX/RemoteY in remote pixels for drawing. TouchEvent reads the mouseByMobile preference on
 * every event, and that flag picks one of two modes. In mobile mode a tap jumps the cursor to the
 * mapped tap point before clicking. In touchpad mode Scroll drags the cursor by relative moves and
 * a tap clicks where the cursor already is. Positions are mapped and clamped using view geometry
 * and remote size from UdpHelper's static fields, and Draw paints the cursor bitmap there, while
 * ViewOnly makes LongPress, TouchEvent, Scroll and Draw return at once.
 */
package com.qualarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class WebMouseHelper {

    
	/**
	 * Millisecond timestamps used only by isDoubleClick; zero means no tap is waiting for a
	 * partner.
	 */
	long mouseFirstDownTm = 0;
	long mouseSecandDownTm = 0;
	long mouseDownTimeDistance = 0;
	boolean mouseSvrollAsVer = false;
	boolean mouseIsScroll = false;
	int mouseScrollStep = 0;
	boolean mouseIsLongPress = false;
	boolean mouseIsMoved = false;
	/**
	 * Copied from the mouseByMobile preference on each TouchEvent, and it selects mobile or
	 * touchpad mode in Scroll and LongPress.
	 */
	boolean mouseByMobile = false;	
    
    /**
     * Remote cursor in remote pixels; it starts at -1 until MoveTo or a touchpad Scroll sets it,
     * and after that it stays between 0 and the remote width or height.
     */
    float RemoteX = -1,RemoteY = -1;
    
    public boolean ViewOnly = false;
    public String _userid = null;
    public String urlHeader=null;
    
    /**
     * Marks the gesture as a long press so the following ACTION_UP sends no left click. When the
     * RightMenuWhenLongProcess preference is on, it sends a right click at the cursor, after first
     * jumping the cursor to the pressed point in mobile mode.
     */
    public void LongPress(MotionEvent e,View view)
    {
    	if(ViewOnly)
    	{
    		return ;
    	}
		
		mouseIsLongPress = true;
		mouseIsMoved = false;
		
		boolean rightmenu = view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("RightMenuWhenLongProcess", false);
		
		if(rightmenu)
		{
			// For example, with __viewleft 100, __viewwidth 800 and a remote width of 1600, a
			// touch at x 500 maps to (500 - 100) * 1600 / 800 = 800.
			float posX = e.getX();
			float posY = e.getY();
			
			// map view coordinates to remote screen pixels
			posX -= UdpHelper.__viewleft ;
			posX *= UdpHelper.RemoteWidthInPixel;
			posX /= UdpHelper.__viewwidth  ;
			
			posY -= UdpHelper.__viewtop;
			posY *= UdpHelper.RemoteHeightInPixel;
			posY /= UdpHelper.__viewheight ;
			
			if (mouseByMobile) {
				MoveTo(posX, posY, view);		
			}	
			
			String url = String.format("%s/from=client&action=rightmouseclick&userid=%s&pos=%f,%f",
					this.urlHeader, this._userid, RemoteX, RemoteY);

			if (this._userid == null || this.urlHeader == null) {
				return;
			}

			url = url.replace("\n", "");
			postUrl(url);
			
			
		}
    }
    
    /**
     * Calls Glob.DownToText on the calling thread and logs the reply; client-protocol and I/O
     * failures are printed and swallowed, so callers cannot tell whether the action arrived.
     */
    void postUrl(String url)
    {   	
    	try {
    		String str = Glob.DownToText(url);
    		Log.w("mouseAction", str);
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Each call counts as one tap: the first records its time and returns false, and the next
     * returns true if it comes more than 0 and under 300 ms later, clearing both times; otherwise
     * it becomes the new first tap. Taps at 1000, 1500 and 1600 ms give false, false, true.
     */
    boolean isDoubleClick()
	{
		
		boolean bDB = false;

		if (mouseFirstDownTm == 0) {
			mouseFirstDownTm = System.currentTimeMillis();
		} else if (mouseSecandDownTm == 0) {
			mouseSecandDownTm = System.currentTimeMillis();
			mouseDownTimeDistance = mouseSecandDownTm - mouseFirstDownTm;
			if (mouseDownTimeDistance > 0 && mouseDownTimeDistance < 300) {
				bDB = true;
				mouseFirstDownTm = 0;
				mouseSecandDownTm = 0;
			} else {
				mouseFirstDownTm = System.currentTimeMillis();
				mouseSecandDownTm = 0;
			}
		}
		
		return bDB;
	}
    
    /**
     * Consumes every event; ACTION_DOWN clears the gesture flags, and ACTION_UP turns any gesture
     * that was not a long press into a click for the current mode.
     */
    public boolean TouchEvent(MotionEvent event,View view)
    {
    	if(ViewOnly)
    	{
    		return true;
    	}

    	
			
				mouseByMobile = view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("mouseByMobile", false);
				
				
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mouseIsScroll = false;
					mouseIsLongPress = false;
					mouseIsMoved = false;
					break;
				case MotionEvent.ACTION_UP:
					if(!mouseIsLongPress)
					{
						if(mouseByMobile)
						{
							ClickByLocalPos(event.getX(),event.getY(),view);
						}
						else
						{
							ClickByRemotePos();
						}						
					}
					break;						
				}
		
		
		
		return true;
    }
    
    void ClickByRemotePos()
    {
    	if(mouseIsLongPress)
    	{
    		return ;
    	}
		
		// A touchpad drag sets mouseIsMoved in Scroll, so lifting after a drag moves the cursor
		// without clicking.
		if(mouseIsMoved)
		{
			return ;
		}
		{
			if (isDoubleClick()) {

				String url = String.format("%s/from=client&action=leftmousedbclick&userid=%s&pos=%f,%f",
						urlHeader, _userid, RemoteX, RemoteY);

				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);

			} else {

				String url = String.format("%s/from=client&action=leftmouseclick&userid=%s&pos=%f,%f",
						urlHeader, _userid, RemoteX, RemoteY);

				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);
			}

		}
    }
    
    /**
     * In mobile mode, lifting after a scroll sends a wheel step at the current cursor instead of a
     * click; a plain tap moves the cursor to the mapped point and clicks there.
     */
    void ClickByLocalPos(float x,float y,View view)
    {
    	if(mouseIsLongPress)
    	{
    		return ;
    	}
		
    	float posX = x;
		float posY = y;
		
		// map view coordinates to remote screen pixels
		posX -= UdpHelper.__viewleft ;
		posX *= UdpHelper.RemoteWidthInPixel;
		posX /= UdpHelper.__viewwidth  ;
		
		posY -= UdpHelper.__viewtop;
		posY *= UdpHelper.RemoteHeightInPixel;
		posY /= UdpHelper.__viewheight ;
		
		if(mouseIsScroll)
		{
			// A positive distanceY in Scroll set mouseSvrollAsVer, and it is sent as delta -1000;
			// a negative one is sent as +1000.
			if (mouseSvrollAsVer) {

				String url = String
						.format("%s/from=client&action=mousewheel&userid=%s&pos=%f,%f&delta=%d&",
								urlHeader, _userid, RemoteX, RemoteY,
								-mouseScrollStep);

				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);
			} else {

				String url = String
						.format("%s/from=client&action=mousewheel&userid=%s&pos=%f,%f&delta=%d&",
								urlHeader, _userid, RemoteX, RemoteY,
								mouseScrollStep);

				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);
			}
		}
		else
		{
			if(isDoubleClick())
			{
				MoveTo(posX, posY, view);
				
				String url = String.format("%s/from=client&action=leftmousedbclick&userid=%s&pos=%f,%f",
						urlHeader, _userid, RemoteX, RemoteY);
				
				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);
			}
			else
			{
				MoveTo(posX, posY, view);
				
				String url = String.format("%s/from=client&action=leftmouseclick&userid=%s&pos=%f,%f",
						urlHeader, _userid, RemoteX, RemoteY);
				
				if (_userid == null || urlHeader == null) {
					return;
				}

				url = url.replace("\n", "");

				postUrl(url);
			}
		}
    }
    
    /**
     * Records that the gesture is a scroll, for the coming ACTION_UP, and sets the wheel
     * direction. In touchpad mode it also moves the cursor one remote pixel per view pixel and
     * posts a mousemove; it always returns false.
     */
    public boolean Scroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,View view)
    {
    	if(ViewOnly)
    	{
    		return true;
    	}
    	
    	mouseIsScroll  = true;
		mouseIsMoved = false;
		
			if (distanceY > 0) {
				mouseSvrollAsVer = true;
				// mouseScrollStep is always 1000 after a scroll; the direction is carried by
				// mouseSvrollAsVer. A distanceY of 0 keeps the previous direction and step.
				mouseScrollStep = 1000;
			} else if (distanceY < 0) {
				mouseSvrollAsVer = false;
				mouseScrollStep = 1000;
			}
		
			if(!mouseByMobile)
			{
				
				mouseIsMoved = true;
                
				// Subtracting moves the cursor against the sign of the distance, so a distanceX of
				// -20 raises RemoteX by 20.
				RemoteX -=  distanceX;
				RemoteY -=  distanceY;
				
				
				
				if(RemoteX<0)
				{
					RemoteX = 0;
				}
				
				if(RemoteY<0)
				{
					RemoteY = 0;
				}

		        if (RemoteX > UdpHelper.RemoteWidthInPixel) {
		        	RemoteX = UdpHelper.RemoteWidthInPixel;
		        }
		        if (RemoteY > UdpHelper.RemoteHeightInPixel) {
		        	RemoteY = UdpHelper.RemoteHeightInPixel;
		        }
		        view.postInvalidate();
		        
		        
		        
		        String url = String.format("%s/from=client&action=mousemove&userid=%s&pos=%f,%f&",
						urlHeader, _userid,RemoteX,RemoteY);
				
				if (_userid == null || urlHeader == null) {
					return false;
				}

				url = url.replace("\n", "");

				postUrl(url);
		        
		        
			}
	        
	        return false;
    }
    
    
    
    
    /**
     * Each scale is the view size divided by the remote size, using the view's own size when the
     * UdpHelper value is 0; a view 800 wide over a remote 1600 wide gives 0.5.
     */
    public void Draw(Canvas canvas,Bitmap cursorbmp,View view)
    {
    	if(ViewOnly)
    	{
    		return ;
    	}
    	
    	float xsale = UdpHelper.__viewwidth;

        if (xsale == 0) {
            xsale = view.getWidth();
        }

        xsale /= UdpHelper.RemoteWidthInPixel;

        float ysale = UdpHelper.__viewheight;
        
        if (ysale == 0) {
            ysale = view.getHeight();
        }

        ysale /= UdpHelper.RemoteHeightInPixel;
        
        
        DrawImg(canvas,cursorbmp,
        		RemoteX,
                RemoteY,
                xsale,
                ysale);
    }
    
    /**
     * Maps the cursor into the view as the bitmap's top-left corner and scales the bitmap by the
     * same factors, so a 32-pixel cursor at scale 0.5 is drawn 16 pixels wide.
     */
    void DrawImg(Canvas canvas,Bitmap bmp,float x,float y,float xsale, float ysale)
    {
    	
    	
    	int w = bmp.getWidth();
		int h = bmp.getHeight();
		
		float l = x * xsale +UdpHelper.__viewleft;
		float t = y * ysale +UdpHelper.__viewtop;
		float r = (w+x) * xsale + UdpHelper.__viewleft;
		float b = (h+y) * ysale + UdpHelper.__viewtop;
		
		canvas.drawBitmap(bmp,new Rect(0,0,w,h),new RectF(l,t,r,b),null);
    }
    
    /**
     * Sets and clamps the cursor without sending anything; postInvalidate, which works from any
     * thread, makes the view redraw so Draw shows the new position.
     */
    public void MoveTo(float x,float y,View view)
    {
    	RemoteX = x;
        RemoteY = y;
    	
    	if(RemoteX<0)
		{
			RemoteX = 0;
		}
		
		if(RemoteY<0)
		{
			RemoteY = 0;
		}

        if (RemoteX > UdpHelper.RemoteWidthInPixel) {
        	RemoteX = UdpHelper.RemoteWidthInPixel;
        }
        if (RemoteY > UdpHelper.RemoteHeightInPixel) {
        	RemoteY = UdpHelper.RemoteHeightInPixel;
        }
        
        view.postInvalidate();
        
        return ;
    }
}

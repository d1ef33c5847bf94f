/*
 * Turns touch gestures on a view into remote mouse commands and draws the remote cursor over that
 * view. A tap becomes a left click or a double click, a long press can become a right click, and a
 * drag either moves the cursor like a touchpad or, in the "mouseByMobile" mode, is sent as wheel
 * scrolling when the finger lifts. All of this goes out through UdpHelper. Gesture handlers share
 * the flag fields, and TouchEvent resets them on each press, so it must see every event.
 * RemoteX/RemoteY hold the cursor in remote pixels; Draw maps it back to screen coordinates.
 */
package com.qualarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class MouseHelper {
	/**
	 * Tap timestamps used by isDoubleClick; 0 means no tap is recorded yet.
	 */
	long mouseFirstDownTm = 0;
	long mouseSecandDownTm = 0;
	long mouseDownTimeDistance = 0;
	/**
	 * Set when the last scroll had positive distanceY; ClickByLocalPos then sends a negative wheel
	 * delta.
	 */
	boolean mouseSvrollAsVer = false;
	boolean mouseIsScroll = false;
	int mouseScrollStep = 0;
	/**
	 * These flags are cleared on every ACTION_DOWN. Long press suppresses the click on lift in
	 * both modes, and moved (set by a touchpad drag) suppresses the remote-mode click.
	 */
	boolean mouseIsLongPress = false;
	boolean mouseIsMoved = false;
	/**
	 * Refreshed from preferences by TouchEvent, so LongPress and Scroll use the value read at the
	 * latest touch event.
	 */
	boolean mouseByMobile = false;
	/**
	 * Cursor position in remote pixels, kept within 0..RemoteWidthInPixel/RemoteHeightInPixel once
	 * moved.
	 */
	float RemoteX = -1;
	float RemoteY = -1;
	/**
	 * While true, every input handler and Draw return at once, so the view only displays.
	 */
	public boolean ViewOnly = true;

	public void LongPress(MotionEvent e,View view) {
		if (ViewOnly) return;	
		mouseIsLongPress = true;
		mouseIsMoved = false;
		SharedPreferences shp = view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE);
		boolean rightmenu = shp.getBoolean("RightMenuWhenLongProcess", false);
		if (rightmenu)
		{
			float x = e.getX();
			float y = e.getY();
			// Maps a view point to remote pixels: with __viewleft 0, __viewwidth 540 and
			// RemoteWidthInPixel 1920, x 270 becomes 270*1920/540 = 960.
			x -= UdpHelper.__viewleft;
			x *= UdpHelper.RemoteWidthInPixel;
			x /= UdpHelper.__viewwidth;
			y -= UdpHelper.__viewtop;
			y *= UdpHelper.RemoteHeightInPixel;
			y /= UdpHelper.__viewheight;		
			
			// In remote mode the cursor does not jump, and the right click lands at the current
			// cursor position.
			if (mouseByMobile) MoveTo(x,y,view);
			
			String msg = String.format("from=client\naction=rightmouseclick\npos=%f,%f", RemoteX,RemoteY);
			UdpHelper.SendMsgToServerAndWaitOK(msg,true, false);
		}
	}

	/**
	 * Returns true when this tap follows the previous one by 1 to 299 ms, and then clears both
	 * stamps so a third tap starts a new pair.
	 */
	boolean isDoubleClick() {
		boolean isdown = false;
		if (mouseFirstDownTm == 0) {
			mouseFirstDownTm = System.currentTimeMillis();
		} else if (mouseSecandDownTm == 0) {
			mouseSecandDownTm = System.currentTimeMillis();
			mouseDownTimeDistance = mouseSecandDownTm - mouseFirstDownTm;

			if (mouseDownTimeDistance > 0 && mouseDownTimeDistance < 300) {
				mouseFirstDownTm = 0;
				mouseSecandDownTm = 0;
				isdown = true;
			} else {
				mouseFirstDownTm = System.currentTimeMillis();
				mouseSecandDownTm = 0;
			}
		}
		return isdown;
	}

	public boolean TouchEvent(MotionEvent event,View view){
		if (ViewOnly) return true;
		SharedPreferences shp = view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE);
		// Preferences are read on every event, so a changed mode takes effect on the next touch.
		mouseByMobile = shp.getBoolean("mouseByMobile", false);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			 mouseIsScroll = false;
			 mouseIsLongPress = false;	  	
			 mouseIsMoved = false;
			 break;
		case MotionEvent.ACTION_UP:
            // A long press has already sent its own action, so lifting the finger must not add a
            // left click.
            if (!mouseIsLongPress){
            	if (mouseByMobile) ClickByLocalPos(event.getX(),event.getY(),view);
            	else ClickByRemotePos();
            }
			break;
		}
		return true;
	}
 
	void ClickByRemotePos()
	{
		if (mouseIsLongPress) return;
		// The lift that ends a touchpad drag is not a click.
		if (mouseIsMoved) return;
		if (isDoubleClick())
		{
			String msg = String.format("from=client\naction=leftmousedbclick\npos=%f,%f", RemoteX,RemoteY);
			UdpHelper.SendMsgToServerAndWaitOK(msg,true, false);
		}
		else
		{
			String msg = String.format("from=client\naction=leftmouseclick\npos=%f,%f", RemoteX,RemoteY);
			UdpHelper.SendMsgToServerAndWaitOK(msg,true, false);		
		}		
	}
	
	void ClickByLocalPos(float x,float y,View view)
	{
		if (mouseIsLongPress) return;
		float x1 = x;
		float y1 = y;

		x1 -= UdpHelper.__viewleft;
		x1 *= UdpHelper.RemoteWidthInPixel;
		x1 /= UdpHelper.__viewwidth;
		y1 -= UdpHelper.__viewtop;
		y1 *= UdpHelper.RemoteHeightInPixel;
		y1 /= UdpHelper.__viewheight;

		// In local mode a drag is sent as one wheel step of 1000 when the finger lifts, and the
		// cursor is not moved.
		if (mouseIsScroll) {
			if (mouseSvrollAsVer) {
				String msgup = String.format(
						"from=client\naction=mousewheel\npos=%f,%f\ndelta=%d\n",
						RemoteX,RemoteY,
						-mouseScrollStep);
				UdpHelper.SendMsgToServerAndWaitOK(msgup, true, false);
			} else {
				String msgup = String.format(
						"from=client\naction=mousewheel\npos=%f,%f\ndelta=%d\n",
						RemoteX,RemoteY,
						mouseScrollStep);
				UdpHelper.SendMsgToServerAndWaitOK(msgup, true, false);
			}
		} else {
			if (isDoubleClick()) {
				MoveTo(x1, y1, view);
				String msg = String.format("from=client\naction=leftmousedbclick\npos=%f,%f", RemoteX,RemoteY);
                UdpHelper.SendMsgToServerAndWaitOK(msg,true, false);
			} else {
				MoveTo(x1, y1, view);
				String msg = String.format("from=client\naction=leftmouseclick\npos=%f,%f", RemoteX,RemoteY);
                UdpHelper.SendMsgToServerAndWaitOK(msg,true, false);
			}
		}
	}
	
	public boolean Scroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY,View view){
		if (ViewOnly) return true;
		 mouseIsScroll = true;
   	     mouseIsMoved = false;		         	     
		 // The step is 1000 either way; only the direction differs. For distanceY
		 // of 0 neither branch runs, and the previous direction and step stay.
		 if (distanceY > 0) {
			 mouseSvrollAsVer = true;
			 mouseScrollStep = 1000;
		 }
		 else if (distanceY < 0) {
			 mouseSvrollAsVer = false;
			 mouseScrollStep = 1000;
		 }
		// Touchpad mode: GestureDetector reports distance as previous minus current, so
		// subtracting it moves the cursor with the finger, clamped to the remote screen.
		if (!mouseByMobile)
		{
			mouseIsMoved = true;
	        RemoteX -= distanceX;
	        RemoteY -= distanceY;

	        if (RemoteX < 0)
	        {
	        	RemoteX = 0;
	        }
	        if (RemoteY < 0)
	        {
	        	RemoteY = 0;
	        }
	        if (RemoteX > UdpHelper.RemoteWidthInPixel)
	        {
	        	RemoteX = UdpHelper.RemoteWidthInPixel;
	        }
	        if (RemoteY > UdpHelper.RemoteHeightInPixel)
	        {
	        	RemoteY = UdpHelper.RemoteHeightInPixel;
	        }
	        view.postInvalidate();
	        String msg = String.format("from=client\naction=mousemove\npos=%f,%f\n",RemoteX,RemoteY);
	        // Moves are sent without waiting for an acknowledgement, unlike the clicks.
	        UdpHelper.SendMsg(msg);
		 }
		// Returning false leaves the scroll event unconsumed.
		return false;
	}
	
	public void Draw(Canvas canvas,Bitmap cursorbmp,View view){
		if (ViewOnly) return;
		// The scale falls back to the view's own size while __viewwidth/__viewheight are 0. For
		// example, 540/1920 gives 0.28125 screen pixels per remote pixel.
		float xsale = UdpHelper.__viewwidth;
		if (xsale == 0) xsale = view.getWidth();
		xsale = xsale / UdpHelper.RemoteWidthInPixel;
		float ysale = UdpHelper.__viewheight;
		if (ysale == 0) ysale = view.getHeight();
		ysale = ysale / UdpHelper.RemoteHeightInPixel;
		DrawImg(canvas ,cursorbmp,RemoteX,RemoteY,xsale,ysale);
	}
	
	void DrawImg(Canvas canvas,Bitmap bmp,float x,float y,float xsale,float ysale)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		float l = x * xsale + UdpHelper.__viewleft;
		float t = y * ysale + UdpHelper.__viewtop;
		// The bitmap's size is scaled too, and its top-left corner sits at the cursor point.
		float r = (w + x) * xsale + UdpHelper.__viewleft;
		float b = (h + y) * ysale + UdpHelper.__viewtop;
		Rect src = new Rect(0,0,w,h);
		RectF dst = new RectF(l,t,r,b);
		canvas.drawBitmap(bmp, src, dst, null);
    }
	
	/**
	 * Clamps to the remote screen and then asks the view to redraw the cursor from any thread.
	 */
	public void MoveTo(float x,float y,View view)
	{
		RemoteX = x;
		RemoteY = y;
        if (RemoteX < 0)
        {
        	RemoteX = 0;
        }
        if (RemoteY < 0)
        {
        	RemoteY = 0;
        }
        if (RemoteX > UdpHelper.RemoteWidthInPixel)
        {
        	RemoteX = UdpHelper.RemoteWidthInPixel;
        }
        if (RemoteY > UdpHelper.RemoteHeightInPixel)
        {
        	RemoteY = UdpHelper.RemoteHeightInPixel;
        }
		view.postInvalidate();
	}
	
}

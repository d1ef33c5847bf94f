/*
 * Draws a small oval button with an image and a two-line label over a view, and turns touches on
 * it into a press, drag and hide gesture. All state lives in static fields, so the whole process
 * shares one button. Show must run first to make it visible. After that, the host view passes its
 * canvas to Draw and its touch events to TouchEvent, which updates the press fields and asks for a
 * redraw.
 */
package com.qualarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class SpeekIconHelper
{
	/**
	 * Button bounds; SetPos always makes them 100 wide and 80 tall.
	 */
	public static RectF rect = new RectF(10, 10, 110, 90);
	/**
	 * Press point (-1 when not pressed) and the latest finger point; their difference is the drag
	 * offset Draw applies.
	 */
	public static float __oldx = -1, __oldy = -1, __curx = 0, __cury = 0;
	public static boolean __down = false;
	public static boolean __show = false;
	public static void SetPos(int left, int top){
		rect.left = left;
		rect.top = top;
		rect.right = left + 100;
		rect.bottom = top + 80;
	}
	public static void Show(View view)
	{
		__show = true;
		// Puts the button 120 px from the right edge, so its 100 px width leaves a 20 px margin.
		SetPos(view.getWidth()-120, 15);
		view.postInvalidate();
	}

	public static void FillRoundRect(Canvas canvas, int clr, RectF rect)
	{
		Paint paint = new Paint();
		paint.setColor(clr);
		canvas.drawOval(rect, paint);
	}

	public static void DrawRoundRect(Canvas canvas, int clr, RectF rect)
	{
		Paint paint = new Paint();
		paint.setColor(clr);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(rect, paint);
	}

	public static void Draw(Canvas canvas, Bitmap bmp)
	{
		if (__show)
		{
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			if (__down)// draw down style
			{
				// While held, the button is drawn shifted by the drag distance, but rect itself
				// never moves, so it reappears in place after release. The int cast drops
				// fractions.
				int offx = (int) (__curx - __oldx), offy = (int) (__cury - __oldy);
				RectF rect1 = new RectF(rect.left, rect.top, rect.right, rect.bottom);
				rect1.offset(offx, offy);
				FillRoundRect(canvas, Color.WHITE, rect1);
				DrawRoundRect(canvas, Color.BLACK, rect1);
				DrawImg(canvas, bmp, rect1);
				canvas.drawText("拖动", rect1.left + 5, rect1.top + 40, paint);
				canvas.drawText("隐藏", rect1.left + 5, rect1.top + 52, paint);
				// A half-transparent red oval drawn last tints the pressed button.
				FillRoundRect(canvas, Color.argb(127, 255, 0, 0), rect1);
			}
			else
			// normal style
			{
				FillRoundRect(canvas, Color.WHITE, rect);
				DrawRoundRect(canvas, Color.BLACK, rect);
				DrawImg(canvas, bmp, rect);
				canvas.drawText("按住", rect.left + 5, rect.top + 40, paint);
				canvas.drawText("说话", rect.left + 5, rect.top + 52, paint);
			}

		}
	}

	public static void DrawImg(Canvas canvas, Bitmap bmp, RectF rect)
	{
		int w = bmp.getWidth(), h = bmp.getHeight();
		// Centres a 75x67 image in the rect; for the default 100x80 rect at (10,10) this gives
		// left 22.5 and top 16.5.
		float l = (rect.width() - 75) / 2 + rect.left, t = (rect.height() - 67) / 2 + rect.top;
		canvas.drawBitmap(bmp, new Rect(0, 0, w, h), new RectF(l, t, l + 75, t + 67), null);
	}

	public static boolean Hittest(Rect rect, float x, float y)
	{
		if (null == rect)
		{
			return false;
		}
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean Hittest(RectF rect, float x, float y)
	{
		if (null == rect)
		{
			return false;
		}
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true only for a press inside rect, or for a move or release that follows such a
	 * press.
	 */
	public static boolean TouchEvent(MotionEvent event, View view)
	{
		boolean handled=false;
		if (__show)
		{
			float __x = event.getX(), __y = event.getY();
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (Hittest(rect, __x, __y))
					{
						__oldx = __x;
						__oldy = __y;
						__curx = __x;
						__cury = __y;
						__down = true;
						view.postInvalidate();
						handled=true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (__down)
					{
						__curx = __x;
						__cury = __y;
						view.postInvalidate();
						handled=true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (__down)
					{
						// A release more than 100 px away on either axis hides the button;
						// pressing at (50,40) and releasing at (50,150) gives 110, so it hides.
						if (Math.abs(__oldx - __x) > 100 || Math.abs(__oldy - __y) > 100)
						{
							__show = false;
						}
						__oldx = -1;
						__oldy = -1;
						__down = false;
						view.postInvalidate();
						handled=true;
					}
					break;
			}

		}
		return handled;
	}

}

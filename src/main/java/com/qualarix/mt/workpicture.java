/*
 * Displays a single drawable image in landscape, full-screen mode. onCreate locks the orientation,
 * sets the fullscreen window flag and installs a ScrollView subclass. That subclass's onDraw
 * clears the canvas to white and draws the image.
 */
package com.qualarix.mt;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.qualarix.R;

public class workpicture extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("远程平板会议系统(演示版)");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(new pictureview(this));
	}
	
	
	class pictureview extends ScrollView {
		public pictureview(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) { super.onDraw(canvas);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.workpicture);
	
		Paint paint = new Paint();
		
		canvas.drawColor(Color.WHITE);
		
		// The bitmap is drawn at its own pixel size from the view's top-left corner, and any part
		// beyond the view edges is clipped.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}
	
	
}

/*
 * Full-screen activity that shows a title and a text and closes when its back button is pressed.
 * The content is passed through the static fields, because the system creates the activity
 * instance. ShowMsg sets those fields and then starts the activity, and onCreate reads them.
 */
package com.qualarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class MyTextView extends Activity {
	/**
	 * These fields are shared by all instances. A later ShowMsg overwrites them before an earlier
	 * screen has been created.
	 */
	public static String __title = null;
	public static String __text  = null;
    TextView txview = null; 
    TextView txTitle = null; 
    ImageButton btnback = null;


    public MyTextView(){}
    
    /**
     * Only stores the static values; this object is not the one the system shows.
     */
    public MyTextView(String title,String msg){
    	__title = title;
    	__text = msg;    	
    }

    public static Intent ShowMsg(Context contextPackage,String title,String msg) {
    	__title = title;
    	__text = msg;
		Intent iner = new Intent();
		iner.setClass(contextPackage, MyTextView.class);
		contextPackage.startActivity(iner);
		return iner;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mytextview);
        
        txview = (TextView)findViewById(R.id.txtcontext);
        txTitle = (TextView)findViewById(R.id.txttitle);
        btnback = (ImageButton)findViewById(R.id.backbtn2);        
        btnback.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					MyTextView.this.finish();
				}
	
			});
        // When a field is null, the text from the layout stays in place.
        if (__title!= null) txTitle.setText(__title);
        if (__text!= null) txview.setText(__text);
	}
}

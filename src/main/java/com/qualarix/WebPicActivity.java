/*
 * Hosts the remote-screen view full screen in landscape and replaces the options menu with a grid
 * dialog of settings and actions. A tap on the grid maps the item's position to a tab number. Each
 * tab then opens a settings dialog through showScreenSet, shows a help, about or talk dialog,
 * starts an update check, or asks to exit. The screen, mouse and colour dialogs load their state
 * from the Glob preferences. On OK they write it back and push it into static fields of UdpHelper
 * or into the view. Colour choices move between a list position and a colour code through getindex
 * and getColorindex, which share the index and colorindex fields.
 */
package com.qualarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class WebPicActivity extends Activity{

	private WebPicView __view = null;
	private GridView menuGrid = null;
	//选取屏幕的询问窗口
	private EditText txtviewWidth = null;
	private EditText txtviewHeight = null;
	private RadioButton radiobtn2screen = null;

	private CheckBox checkboxscreen = null;

	
	private RadioButton radiobtnOperate1 = null;
	private RadioButton radiobtnOperate2 = null;
	private CheckBox checkboxOperate = null;

	
	private View OperateView = null;
	
	private View screenview = null;
	private RadioButton radiobtn1screen = null;
	
	private int colorindex = 1; //颜色索引
	/**
	 * Labels of the colour dialog. A label's position is what getindex returns and getColorindex
	 * accepts; it is not the colour code that is saved.
	 */
	private String[] coloritems =  { "8位彩色","8位灰度", "4位灰度",  "2位灰度", "1位灰度"};
	/**
	 * Starting text for the custom width and height boxes in the screen dialog. Saved sizes
	 * replace them only when full screen is off.
	 */
	int width = 400;
	int height = 300;
	private CheckBox chkBoxViewOnly = null;
	
	public static String __longinip = null;
	public static String __loginname = null;
	public static String __loginpassword = null;
	
	/**
	 * Sets up the window before content is attached: landscape, no title bar and full-screen
	 * flags. It then records the display size in UdpHelper so the menu and screen dialogs can use
	 * it as the full-screen size.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        UpdateManager.mContext = this;
		__view = new WebPicView(this);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// These locals hide the width and height fields, which keep 400 and 300. Only UdpHelper
		// receives the display size.
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();
		UdpHelper.__screenwidth = width;
		UdpHelper.__screenheight = height;
		UdpHelper.IsExitApp = false;
		setContentView(__view);
	}
	
	
	
	/**
	 * A single placeholder item is enough to make the menu key reach onMenuOpened, where the real
	 * grid dialog is built.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add("menu");
		return true;
	}
	
	 //弹出操作菜单
	@Override  
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Returning false keeps the system menu from opening, so the grid dialog appears in its
		// place.
		openMenuDialog();
		return false;
	}
	
	/**
	 * Kept as a field so the grid's click listener can cancel the dialog once an item has been
	 * handled.
	 */
	AlertDialog menuDialog = null;//菜单
    
    private void openMenuDialog(){//打开菜单
        View menuView = View.inflate(this, R.layout.gridview_menu, null);//通过View 装入自定义的菜单样式
        menuDialog = new AlertDialog.Builder(this).create();
        menuDialog.setView(menuView);//设置样式
         
        menuGrid = (GridView) menuView.findViewById(R.id.gridview);
        // Items come from QualarixViewMenus, so a grid position is not a fixed action and must be
        // mapped back through GetMenuItemTabByNo.
        menuGrid.setAdapter(getMenuAdapter());           
        
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                  @Override          
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	  // Tabs 0, 3, 4, 5, 7, 8, 9, 10 and 11 have actions. Any other tab only
                	  // closes the menu at the end of this method.
                	  int tab = QualarixViewMenus.GetMenuItemTabByNo(position);
                      //在线升级
                      
                      if (tab == 0)
                      {
                          UpdateManager manager = new UpdateManager();
                		  UpdateManager.mContext = __view.getContext();
                		  // The context is set on UpdateManager's static field before the check
                		  // runs, and the toast tells the user the check is in progress.
                		  manager.checkUpdateInfo(true);
                          Toast toast = Toast.makeText(
                        		  __view.getContext(), 
                                  "版本检测中,请稍后...",
                                  Toast.LENGTH_LONG);
                          toast.setGravity(Gravity.CENTER, 0, 0);
                          toast.show();
                      }
                      //屏幕设置
                       
                      else if (tab == 3)
                      {
                          LayoutInflater factory = LayoutInflater.from(__view.getContext());
                          // A fresh layout is inflated on each open. InitScreenView must run after
                          // it, because it binds the widget fields to this new view before the OK
                          // handler reads them.
                          screenview = factory.inflate(R.layout.setscreen, null);

                          InitScreenView();
                          showScreenSet("屏幕设置(缩小屏幕可以提速/省流量)", screenview);
                      }
                      //鼠标操作设置
                      else if (tab == 4)
                      {
                    	  LayoutInflater factory = LayoutInflater.from(__view.getContext());
                    	  OperateView = factory.inflate(R.layout.operate, null);
                          InitOperateView();
                          // Both titles contain the text that the OK handler tests for, so either
                          // way the mouse branch runs. That branch skips all writes when the
                          // remote side forbids input.
                          if (__view.ViewOnlyByRemote())
                        	  showScreenSet("鼠标操作设置(PC端禁止了用户操作)", OperateView);
                          else
                        	  showScreenSet("鼠标操作设置", OperateView);
                      }
                      //颜色设置 
                      else if (tab == 5)
                      {
                          // Passing no view makes showScreenSet build the single-choice colour
                          // list instead of a custom layout.
                          showScreenSet("色彩设置(降低色彩可提速/省流量)", null);
                      }
                      //我要讲话
                      else if (tab == 7)
                      {
                    	  final CheckBox ch = new CheckBox(__view.getContext());
                          AlertDialog.Builder buildAlert = new AlertDialog.Builder(__view.getContext());
                   
                          buildAlert.setTitle("我要讲话");
                          // The box starts from the current soundPlay flag. The flag changes only
                          // when OK is pressed, because the dialog has no other button that writes
                          // it.
                          ch.setChecked(soundPlay.__palywhenspeek);
                          ch.setText("我讲话时不播放声音");
                          buildAlert.setView(ch);
                          
                          buildAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (ch.isChecked())
									soundPlay.__palywhenspeek = true;
								else
									soundPlay.__palywhenspeek = false;
								SpeekIconHelper.Show(__view);
								
							}
						});
						AlertDialog dialog = buildAlert.create();//创建AlertDialog对象
						dialog.show();				
                          
                      }
                      //操作帮助
                      else if (tab == 8)
                      {
                          AboutUs.showHelp(__view.getContext());
                      }
                      //版本信息
                      else if (tab == 9)
                      {
                          AboutUs.showAbout(__view.getContext());
                      }
                      //关闭程序
                      else if (tab == 10)
                      {
                          ExitSys();
                      }
                      //启动隐藏的工具栏
                      else if (tab == 11)
                      {
                          SpeekIconHelper.Show(__view);
                      }
                      // Runs after every tab, including 10. The exit confirmation is a separate
                      // dialog, so it stays open after the menu closes.
                      menuDialog.cancel();
                  }
                  
              });
              
              Window w = menuDialog.getWindow();
              WindowManager.LayoutParams lp = w.getAttributes();
              lp.x = 0;//距离中心点偏移像素
              // Moves the dialog's window vertically by the screen height plus 20 pixels, with no
              // horizontal offset, before it is shown.
              lp.y = UdpHelper.__screenheight + 20;//在底部
              menuDialog.show();
    }
    
    
  //显示屏幕设置，支持传人自定义输入View
    void showScreenSet(final String title, View view)
    {
       final AlertDialog.Builder builder = new AlertDialog.Builder(__view.getContext());
        
       builder.setTitle(title);
       SharedPreferences colorsharp = __view.getContext().getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE); 
       // A non-empty colour code from the view becomes a list position. For example, "5" gives
       // getindex(5) = 3, and getColorindex(3) then sets colorindex back to 5. With an empty code,
       // index keeps its last value, -1 before any colour is chosen, which becomes item 1 below.
       String colorindex1 = __view.QueryColor();
       if (colorindex1.equals(null) || colorindex1.equals(""))
       {
     	  colorindex1 = colorsharp.getString("colorindex", "-1");
       }
       else
     	  index = getindex(Integer.parseInt(colorindex1));
       
       if (view == null)
       {   
           if (index == -1)
               index = 1;
           getColorindex(index); // OK without a tap keeps the preselected colour
           builder.setSingleChoiceItems(coloritems, index, new DialogInterface.OnClickListener() {
                                                        @Override
                                                       
                                                        public void onClick(DialogInterface dialog, int which) {
                                                               getColorindex(which);
                                                        
                                                        }

                                                        
                                        });
           
       }
       else
       {
           builder.setView(view);
       }
       
       // One OK handler serves all three dialogs. It picks its branch by searching the title text,
       // so changing a title's wording changes which settings are saved.
       builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	  	   						@Override
	  	   						public void onClick(DialogInterface dialog, int which) {
	  	   							if (title.contains("屏幕设置"))
	  	   							{
	  	   								if (radiobtn2screen.isChecked())
		  	   		  	   		      {
		  	   								Glob.WriteValue(__view.getContext(), "fullscreen", true);
		  	   								// Full screen makes the requested view size equal the
		  	   								// display size recorded in onCreate.
		  	   								UdpHelper.__viewwidth = UdpHelper.__screenwidth;
		  	   								UdpHelper.__viewheight = UdpHelper.__screenheight;
		  	   		  	   		      }
	  	   		  	   		      else
	  	   		  	   		      {
	  	   		  	   		    	  Glob.WriteValue(__view.getContext(), "fullscreen", false);
	  	   		  	   		    	  Glob.WriteValue(__view.getContext(), "screenWidth", txtviewWidth.getText().toString());
	  	   		  	   		    	  Glob.WriteValue(__view.getContext(), "screenHeight", txtviewHeight.getText().toString());
	  	   		  	   		    	  // The text is saved as typed; an empty or unparseable box gives
	  	   		  	   		    	  // the screen's size.
	  	   		  	   		    	  UdpHelper.__viewwidth = Glob.ConvStrToInt(txtviewWidth.getText().toString(), UdpHelper.__screenwidth);
	  	   		  	   		    	  UdpHelper.__viewheight = Glob.ConvStrToInt(txtviewHeight.getText().toString(), UdpHelper.__screenheight);
	  	   		  	   		      }
	  	   		  	   		      // The aspect-ratio box is saved in both modes. SetScreenOnthread
	  	   		  	   		      // is called last so the view applies the sizes just stored in
	  	   		  	   		      // UdpHelper.
	  	   		  	   		      Glob.WriteValue(__view.getContext(), "AspectRatio", checkboxscreen.isChecked());
	  	   		  	   		      __view.SetScreenOnthread();
	  	   							}
	  	   							//鼠标操作
	  	   							else if (title.contains("鼠标操作设置"))
	  	   							{
	  	   								if (!__view.ViewOnlyByRemote())
	  	   								{
	  	   				                   // Writing "oper" marks that mouse settings were saved
	  	   				                   // at least once. InitOperateView restores the check
	  	   				                   // boxes only after this marker exists.
	  	   				                   Glob.WriteValue(__view.getContext(), "oper", "operyes");
	  	   				                   if (radiobtnOperate2.isChecked())
	  	   				                   {
	  	   				                      Glob.WriteValue(__view.getContext(), "mouseByMobile", true);
	  	   				                   }
	  	   				                   else
	  	   				                   {
	  	   				                      Glob.WriteValue(__view.getContext(), "mouseByMobile", false);
	  	   				                   }
	  	   				                   Glob.WriteValue(__view.getContext(), "RightMenuWhenLongProcess", checkboxOperate.isChecked());
	  	   								   Glob.WriteValue(__view.getContext(), "ViewOnly", chkBoxViewOnly.isChecked());
	  	   								   // The view-only choice is both persisted and copied
	  	   								   // into UdpHelper so it takes effect in this session.
	  	   								   UdpHelper.__viewonly = chkBoxViewOnly.isChecked();
	  	   								}
	  	   							}
	  	   							

	  	   							//颜色设置
						   				else if (title.contains("色彩设置"))
						   				{
						   					// Saves the code chosen through getColorindex. If no
						   					// item was tapped, it is the preselected one.
						   					Glob.WriteValue(__view.getContext(), "colorindex", String.valueOf(colorindex));
		  	   						  		__view.color = String.valueOf(colorindex); 
								        }
	  	   						
	  	   					}
	  	   						
	  	   						   	            	  
	  	   					 });	
		
       
       AlertDialog dia1 = builder.create();
  			// Reads the dialog window's current layout parameters and sets them back unchanged
  			// before showing.
  			android.view.WindowManager.LayoutParams p =  
  									dia1.getWindow().getAttributes();  //获取对话框当前的参数值  
  									
  			Window w = dia1.getWindow();
  			w.setAttributes(p);     //设置生效
       
       dia1.show();
       
       
    }
    
  //屏幕设置-初始化
    void InitScreenView()
    {
   	 
    	// Binds the screen widgets from the layout inflated just before this call, so that layout
    	// must not be null.
    	radiobtn1screen = (RadioButton)screenview.findViewById(R.id.radiobtn1screen);
   	 	radiobtn2screen = (RadioButton)screenview.findViewById(R.id.radiobtn2screen);
   	 	radiobtn2screen.setChecked(true);
   	 
   	 	txtviewWidth = (EditText)screenview.findViewById(R.id.txtviewWidth);
   	 	txtviewHeight = (  EditText)screenview.findViewById(R.id.txtviewHeight);
    	
   	 	checkboxscreen = (CheckBox)screenview.findViewById(R.id.checkbox1screen);
   	 
   	 	// The box text starts from the 400 by 300 defaults and is replaced only by non-empty saved
   	 	// values.
   	 	txtviewWidth.setText(String.valueOf(width));
   	 	txtviewHeight.setText(String.valueOf(height));
  	   		
  	   	// Full screen defaults to true, so before anything is saved the screen dialog opens in
  	   	// full-screen mode.
  	   	if (Glob.GetValueAsBoolean(this, "fullscreen", true))
  	   	{
  	   		radiobtn2screen.setChecked(true);
  	   		radiobtn1screen.setChecked(false);
  	   	}
  	   	else
  	   	{
  	   		radiobtn2screen.setChecked(false);
  	   		radiobtn1screen.setChecked(true);

  	   		String screenWidth = Glob.GetValue(this, "screenWidth");
  	   		if (!screenWidth.equals(null) && !screenWidth.equals(""))
  	   			txtviewWidth.setText(screenWidth);
  	   		String screenHeight = Glob.GetValue(this, "screenHeight");
  	   		if (!screenHeight.equals(null) && !screenHeight.equals(""))
  	   			txtviewHeight.setText( screenHeight);
  	   	}
  	   	// Only a true value changes the box. A saved false leaves it in the state the freshly
  	   	// inflated layout gives it.
  	   	if (Glob.GetValueAsBoolean(this, "AspectRatio", true))
  	   	{
  	   		checkboxscreen.setChecked(true);
  	   			
  	   	}
    }
    
  //鼠标操作-初始化
    void InitOperateView()
    {    
   	 radiobtnOperate1 = (RadioButton)OperateView.findViewById(R.id.radiobtn1opearate);
   	 radiobtnOperate2 = (RadioButton)OperateView.findViewById(R.id.radiobtn2opearate);
   	 // Mouse option 1 is the default until preferences say otherwise.
   	 radiobtnOperate1.setChecked(true);   	 
   	 checkboxOperate = (CheckBox)OperateView.findViewById(R.id.checkbox1opreate);
   	 
   	 chkBoxViewOnly = (CheckBox)OperateView.findViewById(R.id.CheckBoxNOOperate);
   	 // When the remote side forbids input, all four controls are disabled so their shown values
   	 // cannot be changed.
   	 if (__view.ViewOnlyByRemote())
   	 { 
   	   radiobtnOperate1.setEnabled(false);
   	   radiobtnOperate2.setEnabled(false);
   	   checkboxOperate.setEnabled(false); 
   	   chkBoxViewOnly.setEnabled(false); 
   	 }
   	 else
   	 {
   	   radiobtnOperate1.setEnabled(true);
   	   radiobtnOperate2.setEnabled(true);
   	   checkboxOperate.setEnabled(true); 
   	   chkBoxViewOnly.setEnabled(true); 
   	 }
   	 // When option 1 becomes checked, option 2 is cleared by hand, which keeps the two buttons
   	 // exclusive in that direction.
   	 radiobtnOperate1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){   
        @Override   
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {   
             if(isChecked){   
            	 radiobtnOperate2.setChecked(false);
            }   
        }   
   });
   	 chkBoxViewOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){   
         @Override   
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
         }   
    });
        SharedPreferences sp = this.getSharedPreferences(Glob.PREFS_NAME, Context.MODE_PRIVATE);   	 

        // Phone-as-mouse wins if it is stored. Otherwise option 1 is chosen only if the "oper"
        // marker was written.
        if (sp.getBoolean("mouseByMobile", false))
        {
        	radiobtnOperate2.setChecked(true);
        	radiobtnOperate1.setChecked(false);  
        }
        else if (!sp.getString("oper", "").equals(null) && !sp.getString("oper", "").equals(""))
        {        	
        	radiobtnOperate2.setChecked(false);
        	radiobtnOperate1.setChecked(true);
        }
        else
        {        	
        	// With no saved mouse settings, the method returns here, so the two check boxes keep
        	// their layout defaults instead of stored values.
        	return;
        }
        checkboxOperate.setChecked(sp.getBoolean("RightMenuWhenLongProcess",false));
        chkBoxViewOnly.setChecked(sp.getBoolean("ViewOnly",false));
   	
    }
    
    /**
     * Position in coloritems shared by showScreenSet and getColorindex. -1 means no colour
     * position has been chosen yet.
     */
    int index = -1;
    int monitorindex = 1;
    
    /**
     * Turns a colour code into its position in coloritems: 3 to 0, 1 to 1, 2 to 2, 5 to 3 and 6 to
     * 4. Any other code gives 0.
     */
    int getindex(int colo)
    {
    	int indx = 0;
    	switch (colo)
    	{
    	     case 1:
    	    	 indx = 1;
    	    	 break;
    	     case 3:
    	    	 indx = 0;
    	    	 break;
    	     case 2:
    	    	 indx = 2;
    	    	 break;
    	     case 5:
    	    	 indx = 3;
    	    	 break;
    	     case 6:
    	    	 indx = 4;
    	    	 break;
    	}
    	return indx;
    }
    
  //设置颜色-用于交互
    int getColorindex(int which)
    {
    	// Inverse of getindex: position 0 gives code 3, 1 gives 1, 2 gives 2, 3 gives 5 and 4
    	// gives 6. Positions outside 0 to 4 change neither field.
    	switch (which)
               {
               case 1:
            	   colorindex = 1;
            	   index = which;
            	   break;
                case 2:
             	   colorindex = 2;
             	   index = which;
             	   break;
             	   
               case 0:
             	   colorindex = 3;
             	   index = which;
             	   break;
               case 3:
             	   colorindex = 5;
             	   index = which;
             	   break;
               case 4:

             	   colorindex = 6;	
             	   index = which;
             	   break;
             	   
             	   
               }

    	// Returns the colour code, which is unchanged when the position was out of range.
    	return colorindex;

    }
    
   //构造菜单使用的SimpleAdapter
    private ListAdapter getMenuAdapter(){
        
        // The key names must match the ones QualarixViewMenus puts in each map. They are bound in
        // order to the image and text views of the item layout.
        ArrayList<HashMap<String, Object>>  data  =  QualarixViewMenus.ToAdapterList();
            return new SimpleAdapter(this, data, R.layout.item_menu,
                         new String[]{"itemImage","itemText"}, 
                         new int []{R.id.item_image,R.id.item_text});
     }
      
    /**
     * Asks before quitting. OK ends the whole process through System.exit, while Cancel only
     * dismisses the dialog.
     */
    void ExitSys()
    {
    	AlertDialog.Builder builder =  new AlertDialog.Builder(this);
    	builder.setTitle("退出确认");
        builder.setMessage("确实要退出程序吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
                 public void onClick(DialogInterface dialog, int which)
                 {
                        System.exit(0);
                 }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener()
        {
                 public void onClick(DialogInterface dialog, int which)
                 {
                        //点击取消按钮
                 }
        });
        builder.show();
    }

    
    public boolean onKeyDown(int keyCode,  KeyEvent event)
    {
        // Back opens the exit confirmation, which decides alone.
        if( event.getKeyCode()==KeyEvent.KEYCODE_BACK )
        {
            ExitSys();
            // Returning true stops the default Back handling from also running. All other keys go
            // to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event); 
    } 
	
	

}

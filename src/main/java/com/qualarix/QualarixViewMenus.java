/*
 * Keeps the grid menu's entries in one shared list, Instance, where each entry pairs a caption and
 * icon with a tag number. putDefMenus fills it with eleven defaults tagged 0 to 10 and
 * ToAdapterList turns it into rows for a SimpleAdapter. GetMenuItemTabByNo maps a grid position
 * back to its tag, so list order sets what is shown and the tag sets what runs.
 */
package com.qualarix;

import java.util.ArrayList;
import java.util.HashMap;

public class QualarixViewMenus extends ArrayList<QualarixViewMenus.MenuItem>{
    private static final long serialVersionUID = 1L;
    
    /**
     * Non-static inner class, so each item needs an enclosing list instance; AddMenu supplies its
     * own.
     */
    public class MenuItem{
    	public String caption;
    	public int icon;	
    	public int tag;
    }
    
    public void AddMenu(String caption,int icon,int no)
    {
    	MenuItem menuitem=new MenuItem();
    	menuitem.caption=caption;
    	menuitem.icon=icon;
    	menuitem.tag=no;
        this.add(menuitem);
    }

    public static void Add(String caption,int icon,int no)
    {
    	QualarixViewMenus.Instance.AddMenu(caption, icon, no);
    }
    
    /**
     * Returns -1 for a negative or out-of-range position, otherwise the tag stored there; e.g.
     * position 3 after putDefMenus gives 3.
     */
    public static int GetMenuItemTabByNo(int no)
    {
    	int i=-1;
    	if(no>=0)
    	{
        	int n=QualarixViewMenus.Instance.size();
        	if(no<n)
        	{
            	MenuItem item=QualarixViewMenus.Instance.get(no);
            	i=item.tag;
        	}
    	}
    	return i;
    }
    
    /**
     * Clears first, so calling it again does not duplicate entries.
     */
    public static void putDefMenus()
    {
        QualarixViewMenus.Instance.clear();
        QualarixViewMenus.Instance.AddMenu("在线升级", R.drawable.update, 0);
        QualarixViewMenus.Instance.AddMenu("在线人员", R.drawable.people, 1);
        QualarixViewMenus.Instance.AddMenu("文件列表", R.drawable.file, 2);
        QualarixViewMenus.Instance.AddMenu("屏幕设置", R.drawable.screenset, 3);
        QualarixViewMenus.Instance.AddMenu("操作设置", R.drawable.operateset, 4);
        QualarixViewMenus.Instance.AddMenu("色彩设置", R.drawable.colorset, 5);
        QualarixViewMenus.Instance.AddMenu("多显示器", R.drawable.windows, 6);
        QualarixViewMenus.Instance.AddMenu("我要讲话", R.drawable.record, 7);
        QualarixViewMenus.Instance.AddMenu("帮助", R.drawable.menu_help, 8);
        QualarixViewMenus.Instance.AddMenu("关于", R.drawable.menu_about, 9);
        
        QualarixViewMenus.Instance.AddMenu("退出", R.drawable.exit, 10);
    }
    
	public static ArrayList<HashMap<String, Object>> ToAdapterList()
	{
		ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
    	int n=QualarixViewMenus.Instance.size();
    	for(int i=0;i<n;i++)
    	{
        	MenuItem item=QualarixViewMenus.Instance.get(i);
    		HashMap<String, Object> map = new HashMap<String, Object>();
    		map.put("itemImage", item.icon);
    		map.put("itemText", item.caption);
    		list.add(map);
    	}
		return list;
	}
	
	public static QualarixViewMenus  Instance =new QualarixViewMenus();
}

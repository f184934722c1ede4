/*
 * Keeps a lazily created process-wide registry of open activities keyed by string, so screens can
 * be finished one by one or all together on logout or exit.
 */
package com.pridero.ehome.proto;

import android.app.Activity;

import com.pridero.ehome.LoginActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityManagement {
	
	private static ActivityManagement instance;
	
	/**
	 * exit and finish compare keys against class names, so an entry is only matched when its key
	 * equals the class name being checked.
	 */
	private Map<String,Activity> ActivityMap=new HashMap<String,Activity>(); 
	
	private ActivityManagement(){
		
	}
	
	public static ActivityManagement getInstance(){
		if(instance == null){
			instance=new ActivityManagement();
		}
		return instance;
	}
	
	public int getCount(){
		return ActivityMap.size();
	}
	
	public void add(String Key,Activity activity){ 
		ActivityMap.put(Key, activity);  
	}

	public void remove(String Key){ 
		ActivityMap.remove(Key);  
	}
	
	/**
	 * On logout, every registered activity except the one keyed by LoginActivity's class name is
	 * finished. Otherwise the process exits as soon as the first entry is reached, and an empty
	 * map does nothing.
	 */
	public void exit(boolean isLogout){

		Iterator<Map.Entry<String, Activity>> iter;
		
		iter = ActivityMap.entrySet().iterator();
		
		while(iter.hasNext()){
			Map.Entry<String, Activity> entry=iter.next();
			Activity val = entry.getValue(); 
			String key=entry.getKey();
			if(isLogout){
				if(!LoginActivity.class.getName().equals(key)){
					val.finish();
				}
			}else{
				Log.d("Process exit!!!");
				System.exit(0);
			}
		}   
	}
	
	public void finish(String classname){
		Iterator<Map.Entry<String, Activity>> iter;
		
		iter = ActivityMap.entrySet().iterator();
		
		while(iter.hasNext()){
			Map.Entry<String, Activity> entry=iter.next();
			Activity val = entry.getValue(); 
			String key=entry.getKey();
			if(classname.equals(key)){
				val.finish();
			}
		}   
	}
	
	
}

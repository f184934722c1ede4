/*
 * Shared singleton holding a public title; getResourceId returns 0 on every call.
 */
package com.pridero.ehome.proto;

public class Skin {
	
	public String title;
	private static Skin _instance=null;
	
	public static Skin getInstance()
	{
		if(_instance==null)
			_instance=new Skin();	
		return _instance;
	}
	
	public int getResourceId()
	{
		return 0;	
	}
}

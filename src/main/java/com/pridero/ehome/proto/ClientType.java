/*
 * Lazily created singleton that answers whether a numeric client type belongs to a fixed supported
 * set; any type not added in the constructor reports false.
 */
package com.pridero.ehome.proto;

import java.util.HashMap;

public class ClientType {
	private static ClientType _instance = null;
	public static ClientType getInstance(){
		if(_instance == null){
			_instance = new ClientType();
		}
		return _instance;
	}
	HashMap<Integer, Boolean> support;
	private ClientType(){
		 support = new HashMap<Integer, Boolean>();
		 
		 support.put(0,true);			
		 support.put(6,true);
		 support.put(8,true);
		 support.put(3,true);
		 support.put(1, true);
		 support.put(2, true);
		 support.put(6, true);
		 support.put(9, true);
		 support.put(32, true);
	}
	public boolean isSupport(int type){
		// A missing key yields false instead of null; putting 6 twice leaves a single entry.
		return support.get(type) != null ? support.get(type) : false;
	}
}

/*
 * Strips every space from the edited text and keeps the result only while it fits in 127 UTF-8
 * bytes; a longer edit is rolled back to the text captured before the change. lastStr skips passes
 * over text already seen.
 */
package com.pridero.ehome;

import android.text.Editable;
import android.text.TextWatcher;

public class ShareEditTextWatcher  implements TextWatcher {
	private String lastStr = new String();
	private String before = null;
	int count = 0;
	
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		count++;
	}
	
    public void beforeTextChanged(CharSequence s, int start,int count, int after) {
    	// The snapshot is taken before the first of the nested edits that one change makes.
    	if(this.count == 0){
        	before = s.toString();
    	}
    	this.count++;
    }
	
    public void afterTextChanged(Editable s) {
        try{
        	String ts = s.toString();
	        if(!lastStr.equals(ts)) {
	        	lastStr = new String(ts);
	        	ts = ts.replaceAll(" ", "");
	        	// For example, 42 three-byte characters make 126 bytes and stay; 43 make 129 and
	        	// are undone.
	        	if(ts.getBytes("UTF-8").length <= 127){
	        		s.replace(0, s.length(), ts);
	        	}
	        	else{
	        		s.replace(0, s.length(),before);
	        	}
	        }
        }
        catch(Exception e){
            
        }
        this.count = 0;
    }

}

/*
 * Shows three bind screens in a tab host whose switching is driven by three FrameLayouts used as
 * custom tab buttons. getViews gives each FrameLayout a listener holding a fixed index and adds
 * the tabs in the same order, so 0, 1 and 2 name the same screen for both. clickWhich switches the
 * tab and highlights the matching bar. onCreate opens the tab named by the optional "which" extra.
 */
package com.pridero.ehome;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TabHost;

public class BindTabHost extends TabActivity {
	public Handler SecurityLogHandler;
    private TabHost tabhost;
    private FrameLayout tab_scene;
    private FrameLayout tab_category;
    private FrameLayout tab_device;
  
    private void getViews(){
    	tabhost = (TabHost)findViewById(android.R.id.tabhost);
    	tab_device = (FrameLayout)findViewById(R.id.FrameLayout_tab_device);
    	tab_category = (FrameLayout)findViewById(R.id.FrameLayout_tab_category);
    	tab_scene = (FrameLayout)findViewById(R.id.FrameLayout_tab_scene);
    	
    	// Listener indices must match the order of the addTab calls below: device 0, category 1,
    	// scene 2.
    	tab_device.setOnClickListener(new MyOnClickListener(0));
    	tab_category.setOnClickListener(new MyOnClickListener(1));
    	tab_scene.setOnClickListener(new MyOnClickListener(2));
    	
    	// Each tab's content is an Intent, so the tab shows that activity inside this host.
    	tabhost.setup();
		tabhost.addTab(tabhost.newTabSpec("device_tab").setIndicator(getString(R.string.bind_set))
				.setContent(new Intent(BindTabHost.this,BindPhoneActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("category_tab").setIndicator(getString(R.string.bind_apply))
				.setContent(new Intent(BindTabHost.this,BindPhoneApplyListActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("scene_tab").setIndicator(getString(R.string.bind_list))
				.setContent(new Intent(BindTabHost.this,BindPhoneListActivity.class)));
		
		  
    }
    /**
     * Shows tab which and gives its bar bind_bar_bg2 while the other two get bind_bar_bg; a value
     * outside 0 to 2 leaves all backgrounds unchanged.
     */
    private void clickWhich(int which){ 
		tabhost.setCurrentTab(which);
		switch (which){
			case 0:
				tab_device.setBackgroundResource(R.drawable.bind_bar_bg2);
				tab_category.setBackgroundResource(R.drawable.bind_bar_bg);
				tab_scene.setBackgroundResource(R.drawable.bind_bar_bg);
				break;
			case 1:
				tab_category.setBackgroundResource(R.drawable.bind_bar_bg2);
				tab_device.setBackgroundResource(R.drawable.bind_bar_bg);
				tab_scene.setBackgroundResource(R.drawable.bind_bar_bg);
				break;
			case 2:
				tab_scene.setBackgroundResource(R.drawable.bind_bar_bg2);
				tab_device.setBackgroundResource(R.drawable.bind_bar_bg);
				tab_category.setBackgroundResource(R.drawable.bind_bar_bg);
				break;			
			
		}
		
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.bind_phone_tab);
        
        getViews();
        int which = 0;
        // Without extras or without the "which" key the first tab is opened.
        Bundle Extras = getIntent().getExtras();
		if (Extras != null) {
			which = Extras.getInt("which",0);
		}
        
        clickWhich(which);   
    }

	public void onClickBk(View v) {
		finish();
	}
	/**
	 * Ties one bar to one tab index; the initial 1 is always replaced by the constructor argument.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 1;

		public MyOnClickListener(int i) {
			index = i;
		}
		public void onClick(View v) {
			clickWhich(index);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		
	}

}

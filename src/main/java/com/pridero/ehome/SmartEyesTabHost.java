/*
 * Hosts three child activities in a TabHost and uses three custom FrameLayout bars as the tab
 * buttons. getViews binds the bars and gives each one a MyOnClickListener that holds its tab
 * index. It then adds the tabs in index order: SmartEyesTypeActivity, SmartEyesZoneActivity and
 * SmartEyesDeviceActivity. A click switches the current tab and repaints every bar background and
 * icon, so only the chosen one looks selected.
 */
package com.pridero.ehome;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

public class SmartEyesTabHost extends TabActivity {
	private FrameLayout tab_device;
	private FrameLayout tab_category;
	private FrameLayout tab_scene;
	private ImageView image_device;
	private ImageView image_category;
	private ImageView image_scene;
	private TabHost tabhost;
	public Handler SecurityLogHandler;

	private void getViews() {
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tab_device = (FrameLayout) findViewById(R.id.FrameLayout_tab_device);
		tab_category = (FrameLayout) findViewById(R.id.FrameLayout_tab_category);
		tab_scene = (FrameLayout) findViewById(R.id.FrameLayout_tab_scene);

		image_device = (ImageView) findViewById(R.id.ImageView_tab_device);
		image_category = (ImageView) findViewById(R.id.ImageView_tab_category);
		image_scene = (ImageView) findViewById(R.id.ImageView_tab_scene);

		// The indexes 0, 1 and 2 must match the order of the addTab calls below, because
		// setCurrentTab selects tabs by that order.
		tab_device.setOnClickListener(new MyOnClickListener(0));
		tab_category.setOnClickListener(new MyOnClickListener(1));
		tab_scene.setOnClickListener(new MyOnClickListener(2));

		// The TabHost is set up before the addTab calls that follow; each tab's content is an
		// Intent, so the tab runs a whole activity.
		tabhost.setup();
		tabhost.addTab(tabhost
				.newTabSpec("device_tab")
				.setIndicator(getString(R.string.menustyle_name_device))
				.setContent(
						new Intent(SmartEyesTabHost.this,
								SmartEyesTypeActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("category_tab")
				.setIndicator(getString(R.string.menustyle_name_area))
				.setContent(
						new Intent(SmartEyesTabHost.this,
								SmartEyesZoneActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("scene_tab")
				.setIndicator(getString(R.string.firstpage_name_sence))
				.setContent(
						new Intent(SmartEyesTabHost.this,
								SmartEyesDeviceActivity.class)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen is cleared before the layout is set, so the status bar shows above these
		// tabs.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.smart_eyes);
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Position of this bar's tab in the TabHost, fixed when getViews creates the listener.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {

			// The clicked bar is marked first, so each case below only resets the backgrounds of
			// the other two bars while setting all three icons.
			v.setBackgroundResource(R.drawable.tool_bar_btn2);
			tabhost.setCurrentTab(index);
			// 更新各标签的背景和图标
			switch (index) {
			case 0:
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_category_sel);
				image_category
						.setImageResource(R.drawable.tool_icon_scene_nor);
				image_scene
						.setImageResource(R.drawable.tool_icon_collect_nor);
				break;
			case 1:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_category_nor);
				image_category.setImageResource(R.drawable.tool_icon_scene_sel);
				image_scene
						.setImageResource(R.drawable.tool_icon_collect_nor);
				break;
			case 2:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_category_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_scene_nor);
				image_scene
						.setImageResource(R.drawable.tool_icon_collect_press_nor);
				break;
			}
		}

	}
}

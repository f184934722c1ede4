/*
 * Hosts the five main screens as tabs of a TabHost, each backed by its own activity. A custom
 * toolbar of five FrameLayouts drives them: a click picks the tab and swaps the toolbar artwork.
 * onCreate reads the launch extras and builds the tabs. It then clicks the toolbar entry named by
 * the "class" extra, or the device entry when there is no such extra. A badge over the security
 * entry shows the count stored under "SecurityLogRemind" in ObjectMap. The badge is refreshed in
 * onStart and by a Handler registered in ObjectMap under "SecurityLog", which onDestroy
 * unregisters.
 */
package com.pridero.ehome;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MyTabHost extends TabActivity {
    private FrameLayout tab_device, tab_category, tab_scene, tab_security, tab_more;
    private ImageView image_device, image_category, image_scene, image_security, image_more;
    private TextView text_security_remind;
    private TextView text_notice_remind;
    private TabHost tabhost;
    private TabWidget tabwidget;
    private Bundle params;
    /**
     * Read from the launch extras in onCreate before getViews runs, because getViews copies them
     * into the tab intents. Both are false when the extras lack them.
     */
    private boolean noCameraProbe;
    private boolean newAddDevice;
    /**
     * Published in ObjectMap under "SecurityLog" between onCreate and onDestroy. A message with
     * arg1 above zero shows the badge, and any other value hides it.
     */
    public Handler SecurityLogHandler;

    /**
     * Builds the tab intents, looks up the toolbar views, wires each toolbar entry to its tab
     * index and adds the five tabs. The listener indices 0 to 4 must match the order of the addTab
     * calls below, since onClick passes the index straight to setCurrentTab.
     */
    private void getViews() {

        // The device and area tabs receive both flags, so their activities see the same values
        // this activity was launched with.
        Intent intent_dev = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("noCameraProbe", noCameraProbe);
        bundle.putBoolean("newAddDevice", newAddDevice);
        intent_dev.setClass(this, DeviceActivity.class);
        intent_dev.putExtras(bundle);

        Intent intent_area = new Intent();
        Bundle bundle_area = new Bundle();
        bundle_area.putBoolean("noCameraProbe", noCameraProbe);
        bundle_area.putBoolean("newAddDevice", newAddDevice);
        intent_area.setClass(this, AreaActivity.class);
        intent_area.putExtras(bundle_area);

        Intent intent_more = new Intent();
        Bundle bundle_more = new Bundle();
        bundle.putBoolean("newAddDevice", newAddDevice);
        bundle_more.putBoolean("noCameraProbe", noCameraProbe);
        intent_more.setClass(this, MoreActivity.class);
        intent_more.putExtras(bundle_more);

        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        tabwidget = (TabWidget) findViewById(android.R.id.tabs);

        tab_device = (FrameLayout) findViewById(R.id.FrameLayout_tab_device);
        tab_category = (FrameLayout) findViewById(R.id.FrameLayout_tab_category);
        tab_scene = (FrameLayout) findViewById(R.id.FrameLayout_tab_scene);
        tab_security = (FrameLayout) findViewById(R.id.FrameLayout_tab_safe);
        tab_more = (FrameLayout) findViewById(R.id.FrameLayout_tab_more);

        image_device = (ImageView) findViewById(R.id.ImageView_tab_device);
        image_category = (ImageView) findViewById(R.id.ImageView_tab_category);
        image_scene = (ImageView) findViewById(R.id.ImageView_tab_scene);
        image_security = (ImageView) findViewById(R.id.ImageView_tab_safe);
        image_more = (ImageView) findViewById(R.id.ImageView_tab_more);

        text_security_remind = (TextView) findViewById(R.id.TextView_tab_safe_remind);
        text_notice_remind = (TextView) findViewById(R.id.TextView_tab_more_remind);

        tab_device.setOnClickListener(new MyOnClickListener(0));
        tab_category.setOnClickListener(new MyOnClickListener(1));
        tab_scene.setOnClickListener(new MyOnClickListener(2));
        tab_security.setOnClickListener(new MyOnClickListener(3));
        tab_more.setOnClickListener(new MyOnClickListener(4));

        tabhost.setup(); // initialize TabHost

        // Tabs are added in the order device, category, scene, security, more, which gives them
        // indices 0 to 4.
        tabhost.addTab(tabhost
                .newTabSpec("device_tab")
                .setIndicator(
                        getString(R.string.menustyle_name_device))

                .setContent(intent_dev));
        tabhost.addTab(tabhost
                .newTabSpec("category_tab")
                .setIndicator(
                        getString(R.string.menustyle_name_area))
                .setContent(intent_area));
        tabhost.addTab(tabhost.newTabSpec("scene_tab")
                .setIndicator(getString(R.string.firstpage_name_sence))
                .setContent(new Intent(this, SceneActivity.class)));
        tabhost.addTab(tabhost
                .newTabSpec("tab_security")
                .setIndicator(
                        getString(R.string.menustyle_name_security))
                .setContent(new Intent(this, SecurityActivity.class)));

        tabhost.addTab(tabhost.newTabSpec("more_tab")
                .setIndicator(getString(R.string.menustyle_name_more))
                .setContent(intent_more));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mytabs);
        // Created with no explicit Looper while in onCreate, so it runs on the main thread, which
        // owns this activity's views.
        SecurityLogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 > 0) {
                    // The count comes from ObjectMap, not from the message, and is capped for
                    // display: 150 shows as "99" and 7 shows as "7". The entry is read as an
                    // Integer whenever arg1 is positive.
                    int temp = (Integer) ObjectMap.getInstance().get("SecurityLogRemind");
                    if (temp > 99) {
                        temp = 99;
                    }
                    text_security_remind.setText("" + temp);
                    text_security_remind.setVisibility(View.VISIBLE);
                } else {
                    text_security_remind.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Registration happens before getViews adds the tabs, so the handler is already in
        // ObjectMap while the tab activities start.
        ObjectMap.getInstance().put("SecurityLog", SecurityLogHandler);

        Intent intent = getIntent();
        params = intent.getExtras();
        String classname = null;
        // Without extras the flags keep their default of false and classname stays null, which
        // leads to the device tab below.
        if (params != null) {
            classname = params.getString("class");
            noCameraProbe = params.getBoolean("noCameraProbe", false);
            newAddDevice = params.getBoolean("newAddDevice", false);
        }

        getViews();

        // The "class" extra must equal the fully qualified name of one of the five tab activities.
        // A name matching none of them triggers no click, so the toolbar artwork is never set.
        if (params != null && classname != null) {
            if (classname.equals(DeviceActivity.class.getName())) {
                tab_device.performClick();
            } else if (classname.equals(AreaActivity.class.getName())) {
                tab_category.performClick();
            } else if (classname.equals(SceneActivity.class.getName())) {
                tab_scene.performClick();
            } else if (classname.equals(SecurityActivity.class.getName())) {
                tab_security.performClick();
            } else if (classname.equals(MoreActivity.class.getName())) {
                tab_more.performClick();
            }
        } else {
            tab_device.performClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeats the handler's badge logic, reading ObjectMap directly, so the badge is right
        // when the activity comes back to the front even without a message. A missing or
        // non-positive count hides it, and larger counts are capped at 99.
        if (ObjectMap.getInstance().get("SecurityLogRemind") == null
                || (Integer) ObjectMap.getInstance().get("SecurityLogRemind") <= 0) {
            text_security_remind.setVisibility(View.INVISIBLE);
        } else {
            if ((Integer) ObjectMap.getInstance().get("SecurityLogRemind") > 99) {
                text_security_remind.setText("99");
            } else {
                text_security_remind.setText(""
                        + ObjectMap.getInstance().get("SecurityLogRemind"));
            }
            text_security_remind.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped. The ObjectMap entry is cleared only if it still points at
        // this instance's handler, so a newer MyTabHost that registered its own handler keeps it.
        SecurityLogHandler.removeCallbacksAndMessages(null);
        if (ObjectMap.getInstance().get("SecurityLog") == SecurityLogHandler) {
            ObjectMap.getInstance().put("SecurityLog", null);
        }
        super.onDestroy();
    }

    /**
     * Toolbar click handler for one fixed tab index. It gives the clicked frame the selected
     * background, switches the TabHost to that tab, and resets the other four frames and all icons
     * so that only the chosen entry shows its selected artwork.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            v.setBackgroundResource(R.drawable.tool_bar_btn2);
            tabhost.setCurrentTab(index);
            // Each case resets the four frames other than the clicked one, since the clicked view
            // v already got the selected background above. For example, index 3 gives the security
            // frame tool_bar_btn2 and the security icon its _sel image, and every other entry gets
            // its _nor image.
            switch (index) {
                case 0:
                    tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
                    image_device.setImageResource(R.drawable.tool_icon_device_sel);
                    image_category.setImageResource(R.drawable.tool_icon_category_nor);
                    image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
                    image_security.setImageResource(R.drawable.tool_icon_security_nor);
                    image_more.setImageResource(R.drawable.tool_icon_more_nor);
                    break;
                case 1:
                    tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
                    image_device.setImageResource(R.drawable.tool_icon_device_nor);
                    image_category.setImageResource(R.drawable.tool_icon_category_sel);
                    image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
                    image_security.setImageResource(R.drawable.tool_icon_security_nor);
                    image_more.setImageResource(R.drawable.tool_icon_more_nor);
                    break;
                case 2:
                    tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
                    image_device.setImageResource(R.drawable.tool_icon_device_nor);
                    image_category.setImageResource(R.drawable.tool_icon_category_nor);
                    image_scene.setImageResource(R.drawable.tool_icon_scene_sel);
                    image_security.setImageResource(R.drawable.tool_icon_security_nor);
                    image_more.setImageResource(R.drawable.tool_icon_more_nor);
                    break;
                case 3:
                    tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
                    image_device.setImageResource(R.drawable.tool_icon_device_nor);
                    image_category.setImageResource(R.drawable.tool_icon_category_nor);
                    image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
                    image_security.setImageResource(R.drawable.tool_icon_security_sel);
                    image_more.setImageResource(R.drawable.tool_icon_more_nor);
                    break;
                case 4:
                    tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
                    tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
                    image_device.setImageResource(R.drawable.tool_icon_device_nor);
                    image_category.setImageResource(R.drawable.tool_icon_category_nor);
                    image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
                    image_security.setImageResource(R.drawable.tool_icon_security_nor);
                    image_more.setImageResource(R.drawable.tool_icon_more_sel);
                    break;
                // getViews creates no index outside 0 to 4.
                default:
                    break;

            }
        }
    }
}

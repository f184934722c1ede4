package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandIn;

/** Public devices: from the login screen's public entry or the device menus, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicDevicesTest extends AppHost {
	static final long CAMERA = 100000000002L;

	/** Shows a tab of a TabActivity by its toolbar frame and brings up the tab's activity, as the host's tab host would. */
	static Activity tab(TabActivity t, int frame) {
		click(t, frame);
		TabHost.TabSpec s = shadowOf((TabHost) t.findViewById(android.R.id.tabhost)).getCurrentTabSpec();
		Intent i = Shadow.<ShadowTabHost.ShadowTabSpec>extract(s).getContentAsIntent();
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The list of a classify screen once its reply has filled it. */
	static ListView list(Activity a) {
		ListView l = a.findViewById(R.id.listview_classify);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0, 10000);
		return l;
	}

	/** Row pos of a list as shown. */
	static View row(ListView l, int pos) {
		return l.getAdapter().getView(pos, null, l);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Titles of a public-device list. */
	static List<String> titles(ListView l) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(text(row(l, i), R.id.liststyle_public_device_title));
		return out;
	}

	/** Picks the item with this text in the latest list dialog. */
	static void pick(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Public entry of the login screen: the category tab. */
	SmartEyesTabHost publicEntry() {
		start().onClickPublicLogin(null);
		return next(SmartEyesTabHost.class, 5000);
	}

	/** The category tab lists the categories with their online counts; a category opens its shared devices. */
	@Test
	public void categoryListOpensItsSharedDevices() {
		ListView cats = list(tab(publicEntry(), R.id.FrameLayout_tab_device));
		View cameras = row(cats, 0);
		assertEquals("Cameras", text(cameras, R.id.list_style8_title1));
		assertEquals(app.getString(R.string.online_devices) + "1", text(cameras, R.id.list_style8_sub_title));
		cameras.findViewById(R.id.RelativeLayout_list_style8).performClick();
		SmartEyesDeviceActivity devs = next(SmartEyesDeviceActivity.class, 5000);
		ListView l = list(devs);
		assertEquals(List.of("Hall camera"), titles(l));
		assertEquals(app.getString(R.string.description) + "Hallway", text(row(l, 0), R.id.liststyle_public_device_desc));
	}

	/** The region tab lists the provinces; a province opens its towns, a town its shared devices. */
	@Test
	public void regionListOpensTownsAndTheirDevices() {
		ListView provinces = list(tab(publicEntry(), R.id.FrameLayout_tab_category));
		assertEquals("Province One", text(row(provinces, 0), R.id.list_style8_title1));
		assertEquals(app.getString(R.string.online_devices) + "2", text(row(provinces, 0), R.id.list_style8_sub_title));
		provinces.performItemClick(row(provinces, 0), 0, 0);
		SmartEyesTypeActivity towns = next(SmartEyesTypeActivity.class, 5000);
		assertEquals("Province One", ((TextView) towns.findViewById(R.id.text_pagestyle3_title)).getText().toString());
		View town = row(list(towns), 0);
		assertEquals("Town One", text(town, R.id.list_style8_title1));
		town.findViewById(R.id.RelativeLayout_list_style8).performClick();
		assertEquals(List.of("Hall camera", "Desk plug"), titles(list(next(SmartEyesDeviceActivity.class, 5000))));
	}

	/** The search screen filters by province, town and category; a town needs a province first. */
	@Test
	public void searchFiltersByProvinceTownAndCategory() {
		list(tab(publicEntry(), R.id.FrameLayout_tab_device)).getRootView().findViewById(R.id.button_pagestyle3_save).performClick();
		SmartEyesSerchActivity serch = next(SmartEyesSerchActivity.class, 5000);
		waitFor(() -> serch.Provinces != null && serch.Categories != null, 10000);
		serch.onClickTown(null);
		assertEquals(app.getString(R.string.select_provinces), lastToast());
		serch.onClickProvince(null);
		pick("Province One");
		waitFor(() -> serch.Towns != null, 10000);
		serch.onClickTown(null);
		pick("Town One");
		serch.onClickCategory(null);
		pick("Plugs");
		serch.onClickserchResult(null);
		SmartEyesDeviceActivity result = next(SmartEyesDeviceActivity.class, 5000);
		assertEquals(List.of("Desk plug"), titles(list(result)));
		assertEquals(app.getString(R.string.search_result), ((TextView) result.findViewById(R.id.text_pagestyle3_title)).getText());
		assertEquals(View.GONE, result.findViewById(R.id.button_pagestyle3_save).getVisibility());
	}

	/** The picked province is gone when its towns are asked for: the wait ends with the refusal. */
	@Test
	public void searchStopsWaitingWhenTownsAreRefused() {
		list(tab(publicEntry(), R.id.FrameLayout_tab_device)).getRootView().findViewById(R.id.button_pagestyle3_save).performClick();
		SmartEyesSerchActivity serch = next(SmartEyesSerchActivity.class, 5000);
		waitFor(() -> serch.Provinces != null && serch.Categories != null, 10000);
		Object one;
		synchronized (si) {
			one = si.cfg.remove("province.1");
		}
		try {
			serch.onClickProvince(null);
			pick("Province One");
			waitFor(() -> serch.myTask.getStatus() == AsyncTask.Status.FINISHED, 8000);
			assertNull(serch.Towns);
		} finally {
			synchronized (si) {
				si.cfg.put("province.1", one);
			}
		}
	}

	/** A shared device opens through a login to its gateway, in public mode: only that device is shown. */
	@Test
	public void openingASharedDeviceLogsInToItsGatewayInPublicMode() {
		ListView cats = list(tab(publicEntry(), R.id.FrameLayout_tab_device));
		row(cats, 0).findViewById(R.id.RelativeLayout_list_style8).performClick();
		ListView l = list(next(SmartEyesDeviceActivity.class, 5000));
		row(l, 0).findViewById(R.id.RelativeLayout_liststyle_public_device).performClick();
		DeviceActivity dev = next(DeviceActivity.class, 30000);
		assertEquals(1, si.sessions(GW));
		assertEquals(Boolean.TRUE, ObjectMap.getInstance().get("public"));
		GridView g = dev.findViewById(R.id.GridView_pagestyle_list);
		waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0, 10000);
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			shown.add(((Map<?, ?>) g.getAdapter().getItem(i)).get("title"));
		assertEquals(List.of("Hall camera"), shown);
	}

	/** A share withdrawn after the list was shown is reported, and no login starts. */
	@Test
	public void aWithdrawnShareIsReported() {
		ListView cats = list(tab(publicEntry(), R.id.FrameLayout_tab_device));
		row(cats, 0).findViewById(R.id.RelativeLayout_list_style8).performClick();
		ListView l = list(next(SmartEyesDeviceActivity.class, 5000));
		StandIn.Shared share;
		synchronized (si) {
			share = si.device(GW).shared.remove(CAMERA);
		}
		try {
			row(l, 0).findViewById(R.id.RelativeLayout_liststyle_public_device).performClick();
			waitFor(() -> app.getString(R.string.device_cancel_share).equals(lastToast()), 10000);
			assertEquals(0, si.sessions(GW));
		} finally {
			synchronized (si) {
				si.device(GW).shared.put(CAMERA, share);
			}
		}
	}

	/** A listed device is collected, listed in the favourites tab, marked as collected in later lists, and removed. */
	@Test
	public void favouritesAreAddedListedAndRemoved() {
		SmartEyesTabHost tabs = publicEntry();
		ListView cats = list(tab(tabs, R.id.FrameLayout_tab_device));
		row(cats, 0).findViewById(R.id.RelativeLayout_list_style8).performClick();
		ListView l = list(next(SmartEyesDeviceActivity.class, 5000));
		row(l, 0).findViewById(R.id.liststyle_public_layout_collect).performClick();
		assertEquals(app.getString(R.string.collect_success), lastToast());

		row(cats, 0).findViewById(R.id.RelativeLayout_list_style8).performClick();
		View again = row(list(next(SmartEyesDeviceActivity.class, 5000)), 0);
		assertEquals(View.VISIBLE, again.findViewById(R.id.liststyle_public_layout_collected).getVisibility());

		Activity favs = tab(tabs, R.id.FrameLayout_tab_scene);
		ListView fl = list(favs);
		assertEquals(List.of("Hall camera"), titles(fl));
		View fav = row(fl, 0);
		assertEquals(app.getString(R.string.cancle_coll), text(fav, R.id.TextView_coll_tex));
		fav.findViewById(R.id.liststyle_public_layout_collect).performClick();
		assertEquals(app.getString(R.string.cancel_collect), lastToast());
		assertEquals(0, fl.getAdapter().getCount());
		assertEquals(View.VISIBLE, favs.findViewById(R.id.button_pagestyle3_tip).getVisibility());
	}

	/** Sharing a camera from its long-press menu opens the share screen, which shows the "new features" notice and closes. */
	@Test
	public void sharingADeviceShowsTheNewFeaturesNotice() {
		DeviceActivity dev = (DeviceActivity) tab(login("100000000001", "123456"), R.id.FrameLayout_tab_device);
		GridView g = dev.findViewById(R.id.GridView_pagestyle_list);
		int[] pos = { -1 };
		waitFor(() -> {
			for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++)
				if ("Hall camera".equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("title")))
					pos[0] = i;
			return pos[0] >= 0 && ObjectMap.getInstance().get("SharedDevice") != null;
		}, 10000);
		g.getAdapter().getView(pos[0], null, g).findViewById(R.id.RelativeLayout_menustyle_img).performLongClick();
		// the data file shares the camera already
		pick(app.getString(R.string.modify_share_info));
		ShareDeviceActivity share = next(ShareDeviceActivity.class, 5000);
		assertEquals(app.getString(R.string.info_new_features), lastToast());
		assertTrue(share.isFinishing());
	}
}

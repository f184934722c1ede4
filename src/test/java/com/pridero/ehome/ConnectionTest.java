package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TabHost;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.net.TcpSendQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The link to the servers: the dispatch lookup, a lost link and the reconnect, pushes, network changes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppHost {

	/** The main screen's device tab, which the host creates inside the tab host. */
	static Activity deviceTab(MyTabHost main) {
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		Intent i = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(DeviceActivity.class, i).setup().get();
	}

	/** The phone's network as the system describes it: connected, of type and typeName ("WIFI", "MOBILE"). */
	static NetworkInfo net(int type, String typeName) {
		NetworkInfo i = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(i, "mTypeName", typeName);
		return i;
	}

	/** Sets the phone's network and sends the broadcast the system sends on a change. */
	void network(NetworkInfo info) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a worker thread of cls (the send queue's socket threads) still runs. */
	static boolean running(Class<?> cls) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingClass() == cls);
	}

	@After
	public void appClosedByTheLostLinkStartsAgainLater() {
		MyActivity.myStop = false;
	}

	/** The dispatch server resolves a device's login name to its serial, which the saved account keeps. */
	@Test
	public void dispatchLookupResolvesTheLoginName() {
		LoginActivity login = start();
		String min = si.cfg.getProperty("client.min");
		si.cfg.setProperty("client.min", "9.0");
		try {
			// a client older than the server accepts is turned away without an error dialog
			ShadowAlertDialog.reset();
			type(login, R.id.editText_login_nameEdit, "home");
			type(login, R.id.editText_login_pwdEdit, "123456");
			login.onClickLogin(null);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			si.cfg.setProperty("client.min", min);
		}
		login.onClickLogin(null);
		next(MyTabHost.class, 15000);
		assertEquals("100000000001", SQLiteHelper.getInstance().get_curuser(app).sn);
		assertEquals("home", SQLiteHelper.getInstance().get_curuser(app).username);
	}

	/** While the app is in front, a lost link closes its screens and asks the user to log in again. */
	@Test
	public void lostLinkClosesTheScreensAndAsksToLogInAgain() {
		MyTabHost main = login("100000000001", "123456");
		Activity tab = deviceTab(main);
		assertEquals(1, si.drop(GW));
		waitFor(tab::isFinishing, 5000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(R.string.err_net_loginagain), shadowOf(d).getMessage().toString());
	}

	/** With the app in the background, ConnectService logs in again after the link drops. */
	@Test
	public void serviceLogsInAgainAfterALostLink() {
		// screens of earlier tests, which the host never stopped
		MyActivity.sVisibleActivities.clear();
		login("100000000001", "123456");
		// the user leaves the app: the host stops its screens
		for (Object a : new ArrayList<Object>(MyActivity.sVisibleActivities))
			new Instrumentation().callActivityOnStop((Activity) a);
		assertEquals(1, si.drop(GW));
		waitFor(() -> si.sessions(GW) == 1, 30000);
	}

	/** A visitor alert the server pushes on the link reaches ConnectService, which posts its notification. */
	@Test
	public void pushedVisitorAlertIsNotified() {
		MyTabHost main = login("100000000001", "123456");
		deviceTab(main);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		si.alarm(GW, 200, 2, "Door bell", "Visitor");
		waitFor(() -> shadowOf(nm).getNotification(100) != null, 5000);
	}

	/** A change of network is announced while the app is in front. */
	@Test
	public void networkChangesAreAnnounced() {
		LoginActivity login = start();
		network(net(ConnectivityManager.TYPE_WIFI, "WIFI"));
		assertEquals(login.getString(R.string.net_listener_wifi), lastToast());
		network(net(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		assertEquals(login.getString(R.string.net_listener_3g), lastToast());
		network(null);
		assertEquals(login.getString(R.string.net_listener_no), lastToast());
		assertEquals("", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("net_type", null));
	}

	/** The user logs out back to the login screen, then the link drops: the login screen stays, with no log-in-again alert. */
	@Test
	public void lostLinkAfterLogOutLeavesTheLoginScreenAlone() {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, "100000000001");
		type(login, R.id.editText_login_pwdEdit, "123456");
		login.onClickLogin(null);
		MyTabHost main = next(MyTabHost.class, 15000);
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(login);
		in.callActivityOnStop(login);
		MainTabsTest.tab(main, R.id.FrameLayout_tab_device);
		MoreActivity more = MainTabsTest.tab(main, R.id.FrameLayout_tab_more);
		MainTabsTest.tile(more, more.getString(R.string.user_modify_deactivate)).performClick();
		in.callActivityOnRestart(login);
		in.callActivityOnStart(login);
		in.callActivityOnResume(login);
		ShadowAlertDialog.reset();
		assertEquals(1, si.drop(GW));
		waitFor(() -> !running(TcpSendQueue.class), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

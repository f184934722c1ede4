package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.pridero.ehome.proto.ScanProtocol;

import standin.StandIn;

/** Device configuration: a LAN device's or a camera's Wi-Fi, from the login screen, against the LAN-device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDeviceTest extends AppHost {
	static final long NEW = 100000000009L;
	static final String CAMERA_AP = "ixnezo_cam";
	private StandIn.Dev dev;
	private byte[] md5;

	@Before
	public void keepDevice() {
		dev = si.device(NEW);
		md5 = dev.md5;
	}

	@After
	public void resetDevice() {
		// The app's last tries outlive the answer a test waits for and would set the device again after the reset:
		// let them end and its sender stop first.
		settled();
		ScanProtocol.getInstance().stopThread();
		synchronized (si) {
			dev.lan = 0;
			dev.md5 = md5;
			dev.lanConfig = "";
		}
	}

	/** The phone on Wi-Fi ssid, as the host's network shadows show it. */
	void wifi(String ssid) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = app.getSystemService(WifiManager.class);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Like waitFor, with main-looper time passing and the phone joining the network the app last enabled. */
	void run(BooleanSupplier cond, long ms) {
		WifiManager wm = app.getSystemService(WifiManager.class);
		waitFor(() -> {
			Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
			for (WifiConfiguration c : wm.getConfiguredNetworks())
				if (last != null && c.networkId == last.first && !c.SSID.equals(wm.getConnectionInfo().getSSID()))
					wifi(c.SSID.replace("\"", ""));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return cond.getAsBoolean();
		}, ms);
	}

	/**
	 * Waits until no worker thread of the app's screens runs, as a person reading a prompt would: the app sends each
	 * try three times 100 ms apart and its timer looks every 500 ms, so a password confirmed sooner would get a late
	 * refusal of the last one and leave the old timer running.
	 */
	void settled() {
		run(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> {
			for (Class<?> c = t.getClass(); c != null; c = c.getEnclosingClass())
				if (Activity.class.isAssignableFrom(c))
					return true;
			return false;
		}), 15000);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's field and presses its positive button. */
	static void answer(int field, String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(field)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] md5(String s) throws Exception {
		return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
	}

	/** ConfigDeviceActivity from the login screen, once the new device is listed. */
	ListView lanList() {
		LoginActivity login = start();
		wifi("Home");
		login.onClickConfigDevice(null);
		Activity cfg = next(ConfigDeviceActivity.class, 5000);
		ListView l = cfg.findViewById(R.id.listview_pagestyleContacts_list);
		run(() -> l.getAdapter().getCount() > 0, 10000);
		return l;
	}

	/** Taps the listed device and asks to configure it with Wi-Fi password "secret". */
	static void configure(ListView l) {
		l.getAdapter().getView(0, null, l).findViewById(R.id.RelativeLayout_liststyle_user_device).performClick();
		answer(R.id.EditText_dialog_find_unconfig_dev_config_set_pwd, "secret");
	}

	/** The LAN scan lists the unconfigured device; the default password opens it and it gets the phone's Wi-Fi. */
	@Test
	public void aLanDeviceGetsThePhonesWifi() {
		ListView l = lanList();
		android.view.View row = l.getAdapter().getView(0, null, l);
		assertEquals("100000000009", ((TextView) row.findViewById(R.id.liststyle_user_device_title)).getText());
		assertTrue(((TextView) row.findViewById(R.id.liststyle_user_device_desc)).getText().toString()
				.contains(app.getString(R.string.not_configured)));
		configure(l);
		run(() -> app.getString(R.string.configure_completed).equals(lastToast()), 15000);
		assertTrue(dev.lanConfig.contains(" ssid1 Home\n") && dev.lanConfig.contains(" password1 secret\n"));
		assertEquals(1, dev.lan);
	}

	/** A device without the default password asks for its password; a wrong one is refused, the right one goes on. */
	@Test
	public void refusedPasswordsAskForTheDevicePassword() throws Exception {
		dev.md5 = md5("654321");
		configure(lanList());
		run(() -> dialog().findViewById(R.id.edt_device_nickname) != null, 10000);
		assertEquals(app.getString(R.string.default_device_pwd_error),
				((TextView) dialog().findViewById(R.id.text_device_chgnick)).getText());
		AlertDialog first = dialog();
		settled();
		answer(R.id.edt_device_nickname, "000000");
		run(() -> dialog() != first && app.getString(R.string.device_pwd_err).equals(lastToast()), 10000);
		settled();
		answer(R.id.edt_device_nickname, "654321");
		run(() -> app.getString(R.string.configure_completed).equals(lastToast()), 15000);
		assertEquals(1, dev.lan);
	}

	/** Without Wi-Fi there is no scan; a device that stops answering ends in the timeout, unconfigured. */
	@Test
	public void noWifiOrNoAnswerEndsTheSetup() {
		start().onClickConfigDevice(null);
		next(ConfigDeviceActivity.class, 5000);
		assertEquals(app.getString(R.string.no_wifi), lastToast());

		ListView l = lanList();
		dev.lan = -1;
		configure(l);
		run(() -> app.getString(R.string.configure_timeout).equals(lastToast()), 15000);
		assertEquals("", dev.lanConfig);
	}

	/** The camera's hotspot is joined, the camera gets the home Wi-Fi, the phone rejoins it and finds the camera. */
	@Test
	public void aCameraGetsTheHomeWifiThroughItsHotspot() {
		LoginActivity login = start();
		wifi("Home");
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
				ShadowScanResult.newInstance(CAMERA_AP, "00:00:00:00:00:02", "[ESS]", -50, 2437)));
		login.onClickConfigCamera(null);
		ConfigDeviceByWifiActivity cfg = next(ConfigDeviceByWifiActivity.class, 5000);
		cfg.onClickStart(null);
		answer(R.id.EditText_enter_wifi_pwd_set_pwd, "secret");
		AlertDialog progress = dialog();
		run(() -> app.getString(R.string.config_camera_successful).equals(lastToast()), 60000);
		assertEquals("100%", ((TextView) progress.findViewById(R.id.TextView_dialog_config_device_progress_percentage)).getText());
		assertTrue(cfg.isFinishing());
		assertTrue(dev.lanConfig.contains(" ssid1 Home\n") && dev.lanConfig.contains(" password1 secret\n"));
		assertEquals("\"Home\"", app.getSystemService(WifiManager.class).getConnectionInfo().getSSID());
	}

	/** A hotspot whose camera never answers ends in the authentication timeout, and the phone goes back to the home Wi-Fi. */
	@Test
	public void aSilentCameraTimesOutAndThePhoneRejoinsHome() {
		dev.lan = -1;
		LoginActivity login = start();
		wifi("Home");
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance(CAMERA_AP, "00:00:00:00:00:02", "[ESS]", -50, 2437)));
		login.onClickConfigCamera(null);
		next(ConfigDeviceByWifiActivity.class, 5000).onClickStart(null);
		answer(R.id.EditText_enter_wifi_pwd_set_pwd, "secret");
		run(() -> app.getString(R.string.config_attestation_timeout).equals(lastToast()), 30000);
		run(() -> "\"Home\"".equals(app.getSystemService(WifiManager.class).getConnectionInfo().getSSID()), 5000);
		assertFalse(dialog().isShowing());
	}

	/** On Wi-Fi the login screen's LAN scan finds the unconfigured device and offers to configure it now. */
	@Test
	public void theLoginScreenOffersToConfigureANewDevice() {
		wifi("Home");
		start();
		run(() -> dialog() != null && dialog().findViewById(R.id.TextView_dialog_find_unconfig_dev_sn) != null, 10000);
		assertEquals("100000000009", ((TextView) dialog().findViewById(R.id.TextView_dialog_find_unconfig_dev_sn)).getText());
		answer(R.id.EditText_dialog_find_unconfig_dev_config_set_pwd, "secret");
		run(() -> app.getString(R.string.configure_completed).equals(lastToast()), 15000);
		assertTrue(dev.lanConfig.contains(" ssid1 Home\n") && dev.lanConfig.contains(" password1 secret\n"));
	}

	/** "remind later" keeps the device in the skip list, and the next visit of the login screen does not ask again. */
	@Test
	public void remindLaterIsNotAskedAgain() {
		wifi("Home");
		start();
		run(() -> dialog() != null && dialog().findViewById(R.id.TextView_dialog_find_unconfig_dev_sn) != null, 10000);
		AlertDialog prompt = dialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100000000009", app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).getString("skip_config", null));
		start();
		long end = System.currentTimeMillis() + 3000;
		run(() -> System.currentTimeMillis() > end, 5000);
		assertTrue(dialog() == prompt);
	}

	/** The LAN scan's port is held by another program: the scan must not start, and the next try once it is free must. */
	@Test
	public void theScanStartsOnceItsPortIsFree() throws Exception {
		try (DatagramSocket other = new DatagramSocket(8819)) {
			assertFalse(ScanProtocol.getInstance().startThread());
		}
		assertTrue(ScanProtocol.getInstance().startThread());
	}
}

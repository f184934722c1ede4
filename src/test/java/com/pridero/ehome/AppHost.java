package com.pridero.ehome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pridero.ehome.net.TcpSendQueue;
import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.proto.ScanProtocol;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * What the host does for the app under Robolectric: the stand-ins run on this machine, the app's own "dns" setting
 * points the dispatch lookup at it, bound services are created, and started activities are brought up.
 */
public abstract class AppHost {
	public static final long GW = 100000000001L;
	protected StandIn si;
	protected Application app;

	@Before
	public void startHost() throws ReflectiveOperationException {
		java.lang.reflect.Field logos = com.pridero.ehome.net.http.DownloadFile.class.getDeclaredField("instance");
		logos.setAccessible(true); // the logo downloader keeps the first application it saw; each test has its own
		logos.set(null, null);
		si = StandIn.start();
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).edit().putString("dns", "127.0.0.1").commit();
		ConnectService svc = Robolectric.buildService(ConnectService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
				svc.onBind(new Intent(app, ConnectService.class)));
	}

	/**
	 * Lets the app's background tasks and HTTP requests end, their replies handled, before the host stops the
	 * stand-ins or clears gcfg: a login task left polling gcfg would hold up the next test's tasks (AsyncTasks run one
	 * at a time), and a late reply would update this test's screens during the next test's start.
	 */
	protected static void settle() {
		java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		for (long end = System.currentTimeMillis() + 30000; (idle.getCount() > 0 || Thread.getAllStackTraces().keySet()
				.stream().anyMatch(t -> t.getClass().getEnclosingClass() == HttpPacket.class)) && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopHost() {
		settle();
		TcpSendQueue.getInstance().stopThread();
		TcpSendQueue.getInstance().clear();
		try { // packets still queued would go out on the next test's link
			java.lang.reflect.Field q = TcpSendQueue.class.getDeclaredField("sendQ");
			q.setAccessible(true);
			((java.util.Collection<?>) q.get(TcpSendQueue.getInstance())).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		ScanProtocol.getInstance().stopThread();
		ObjectMap.getInstance().clear();
	}

	/** Runs the main looper, with real time passing for the network threads, until cond holds. */
	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the app starts and brings it up as the host would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T next(Class<T> cls, long ms) {
		Intent[] got = new Intent[1];
		waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())))
				i = shadowOf(app).getNextStartedActivity();
			got[0] = i;
			return i != null;
		}, ms);
		return Robolectric.buildActivity(cls, got[0]).setup().get();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		assertNotNull(e);
		e.setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** The app's start: the splash, then on a first run the guide, to the login screen. */
	public LoginActivity start() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		Intent i = shadowOf(app).getNextStartedActivity();
		if (i.getComponent().getClassName().equals(GuideActivity.class.getName())) {
			Robolectric.buildActivity(GuideActivity.class, i).setup().get().onClickStart(null);
			i = shadowOf(app).getNextStartedActivity();
		}
		return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
	}

	/** Serial-number login from the login screen, as a user types it; returns the main screen. */
	public MyTabHost login(String user, String pwd) {
		LoginActivity login = start();
		type(login, R.id.editText_login_nameEdit, user);
		type(login, R.id.editText_login_pwdEdit, pwd);
		login.onClickLogin(null);
		return next(MyTabHost.class, 15000);
	}
}

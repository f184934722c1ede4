package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The start from the launcher through the splash, the guide on a first run, to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

	/** Brings up the splash and returns the activity it starts once its 3 s have passed. */
	private Intent splash() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstStartSeedsMigratesAndShowsTheGuideOnce() {
		// users saved by an older version of the app in its own preferences file: one with its serial, one without
		app.getSharedPreferences("LoginInfo", 0).edit().putString("ver", "1").putString("username", "old bare")
				.putString("old", "pw%100000000001").putString("cur_user", "old").commit();

		Intent first = splash();
		assertEquals(GuideActivity.class.getName(), first.getComponent().getClassName());
		SharedPreferences pref = app.getSharedPreferences(MyActivity.PREF_LOGIN, 0);
		assertTrue(pref.getString("Ir_List", "").contains("ChangHong"));
		assertEquals(0, pref.getInt("Ir_Model_List_Version", -1));
		List<DsProtocol.User> users = SQLiteHelper.getInstance().get_alluser(app);
		assertEquals(2, users.size());
		assertEquals("old", users.get(0).username);
		assertEquals("100000000001", users.get(0).sn);
		assertTrue(users.get(0).current && users.get(0).remembpwd);
		assertEquals("bare", users.get(1).username);
		assertEquals("000000000000", users.get(1).sn);
		assertFalse(users.get(1).current || users.get(1).remembpwd);
		assertFalse(new File(app.getFilesDir().getParent(), "shared_prefs/LoginInfo.xml").exists());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, first).setup().get();
		guide.onClickStart(null);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the next start goes straight to the login screen
		assertEquals(LoginActivity.class.getName(), splash().getComponent().getClassName());
	}

	/** The user starts an app older than the one last run (a downgrade): the splash must still go on to the login screen. */
	@Test
	public void splashGoesToLoginWhenStoredVersionIsHigher() {
		app.getSharedPreferences(MyActivity.PREF_LOGIN, 0).edit().putFloat("localVersion", 999f).commit();

		Intent next = splash();
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}

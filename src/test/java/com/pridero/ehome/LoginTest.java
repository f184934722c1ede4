package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A2: serial-number login through the dispatch lookup, ConnectService, UserAuth and UserAuthK to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHost {
	@Test
	public void serialNumberLoginOpensTheMainScreen() {
		MyTabHost main = login("100000000001", "123456");
		assertTrue(main != null);
		assertEquals(1, si.sessions(GW));
	}
}

package com.pridero.ehome;

import org.junit.After;
import org.junit.BeforeClass;

import standin.StandIn;

/** For test classes whose tests change the stand-ins: each test starts from the data file, as the stand-ins keep what a test changed until stopped. */
public abstract class FreshHost extends AppHost {
	@BeforeClass
	public static void freshStandIn() {
		StandIn.stop();
	}

	@After
	public void dropStandIn() {
		settle();
		StandIn.stop();
	}
}

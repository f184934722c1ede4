/*
 * Exercises the saved-user store over Robolectric's application context. The database is created,
 * then one user with an encrypted password is inserted, read back and removed. A second test shows
 * that the encryption depends on the serial it is given.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyCrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The saved-user store: create the database, store a user with an encrypted password, read and remove it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void savedUserRoundTripsWithItsEncryptedPassword() {
		SQLiteHelper db = SQLiteHelper.getInstance();
		db.create_main_db(ctx);
		DsProtocol.User u = DsProtocol.getInstance().new_User();
		u.username = "Living room";
		// The serial goes in through formatSn and is read back with Long.parseLong at decrypt
		// time, so the stored serial must stay numeric.
		u.sn = DsProtocol.getInstance().formatSn(123456789012L);
		u.password = MyCrypt.encrypt_passwd(123456789012L, "secret");
		u.remembpwd = true;
		u.current = true;
		db.insert_user(ctx, u);

		ArrayList<DsProtocol.User> all = db.get_alluser(ctx);
		assertEquals(1, all.size());
		DsProtocol.User back = db.get_curuser(ctx);
		assertEquals("Living room", back.username);
		// The stored password differs from the plain text; only decrypting under the serial it was
		// encrypted with gives "secret" back.
		assertNotEquals("secret", back.password);
		assertEquals("secret", MyCrypt.decrypt_passwd(Long.parseLong(back.sn), back.password));
		assertTrue(back.remembpwd);

		db.remove_user(ctx, back.id);
		assertNull(db.get_user(ctx, back.id));
		assertEquals(0, db.get_alluser(ctx).size());
	}

	@Test
	public void aPasswordDoesNotDecryptUnderAnotherSerial() {
		String enc = MyCrypt.encrypt_passwd(111L, "secret");
		assertNotEquals("secret", MyCrypt.decrypt_passwd(222L, enc));
	}
}

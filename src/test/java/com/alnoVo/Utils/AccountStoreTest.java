package com.alnoVo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnoVo.Model.LoginData;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    /** The store writes where the code names it, on this machine: the next tests start as a guest. */
    @After
    public void guestAgain() {
        new File("/data/data/com.xmodlite/accounts.plist").delete();
        AccountStore.setLoginData(null);
    }

    @Test
    public void aSavedLoginIsReadBackFromItsFileAndLogoutEndsIt() {
        Context context = RuntimeEnvironment.getApplication();
        LoginData login = new LoginData();
        login.setUin(4242L);
        login.setLoginKey("key-1");
        assertTrue(AccountStore.saveLoginData(login));
        AccountStore.putSaveSalt("ann@example.com", "salt-9");

        AccountStore.setLoginData(null);  // a new process: only the file is left
        assertEquals(Long.valueOf(4242L), AccountStore.getUin());
        assertEquals("key-1", AccountStore.getLoginKey());
        assertEquals("salt-9", AccountStore.getSaveSalt("ann@example.com"));
        assertTrue(AccountStore.isLoggedIn(context));

        AccountStore.logout(context);
        assertFalse(AccountStore.isLoggedIn(context));
        assertEquals("", AccountStore.getLoginKey());  // requests still carry a key after logout
    }
}

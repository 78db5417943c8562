/*
 * Checks where the splash screen routes. Each case starts SplashActivity, confirms nothing starts
 * at once, advances 3000 ms and reads the activity started next. The cases change one piece of
 * state at a time: the version node, an unverified sign-in, a verified member, each status value,
 * then a management block, which wins over status "unknown".
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplashActivityTest extends AppTestBase {

    private String routeAfterSplash() {
        start(SplashActivity.class);
        assertNull(nextStarted());
        later(3000);
        return nextStarted();
    }

    @Test
    public void routesByVersionSessionVerificationBlockAndStatus() {
        assertEquals("WelcomeActivity", routeAfterSplash());

        // With apkUptade/V at "v0.2" the update screen is shown. Setting it back to "v0.1" lets
        // the later cases past the version check.
        put("apkUptade/V", "v0.2");
        assertEquals("EttehadUserApkActivity", routeAfterSplash());
        put("apkUptade/V", "v0.1");

        // An account signed up with false as the third argument is routed to email verification.
        signUp("new@example.com", "123456", false);
        assertEquals("EmailVerificationActivity", routeAfterSplash());

        String uid = signUp("member@example.com", "123456", true);
        // A verified account with no status yet waits for approval, and so do "pending" and any
        // unrecognised value.
        assertEquals("ApprovalWaitingActivity", routeAfterSplash());
        put("EttehadUserManage/" + uid + "/status", "approved");
        assertEquals("ProfileActivity", routeAfterSplash());
        put("EttehadUserManage/" + uid + "/status", "rejected");
        assertEquals("RejectionActivity", routeAfterSplash());
        put("EttehadUserManage/" + uid + "/status", "pending");
        assertEquals("ApprovalWaitingActivity", routeAfterSplash());
        put("EttehadUserManage/" + uid + "/status", "unknown");
        assertEquals("ApprovalWaitingActivity", routeAfterSplash());
        // The block is set while status is still "unknown", and it still routes to the block
        // screen.
        put("EttehadUserManage/" + uid + "/managementBlock/ActiveStatus", "blocked");
        assertEquals("BlockUserActivity", routeAfterSplash());
    }
}

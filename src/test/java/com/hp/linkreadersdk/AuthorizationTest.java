/*
 * Authorises a client against the replacement server and checks that a refusal leaves the manager
 * unauthorised. Either callback stores its outcome in one shared reference: a marker string on
 * success, the error code on failure. The test then runs the main looper until that reference is
 * set, so the assertions see whichever callback fired.
 */
package com.hp.linkreadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.hp.linkreadersdk.payoff.builders.PayoffFactory;
import com.hp.linkreadersdk.payload.TriggerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    @Test
    public void thePortalRefusesTheClientAndNothingIsAuthorised() throws Exception {
        Context context = LinkReaderTestSupport.initializeSdk();
        LinkReaderManager manager = LinkReaderSDK.getObjectGraph().get(LinkReaderManager.class);
        // An AtomicReference is used because the anonymous callback can capture only effectively
        // final locals; null means no callback has run yet.
        final AtomicReference<Object> outcome = new AtomicReference<>();

        manager.authorizeWithClientID("client", "secret", new AuthenticationCallback() {
            @Override
            public void onAuthenticationSuccess() {
                outcome.set("success");
            }

            @Override
            public void onAuthenticationFailed(ErrorCode errorCode) {
                outcome.set(errorCode);
            }
        }, context);
        LinkReaderTestSupport.await(() -> outcome.get() != null);

        assertEquals(ErrorCode.INVALID_CREDENTIALS, outcome.get());
        assertFalse(manager.isAuthorized());
        assertEquals("client", manager.getClientID());
        Presenter presenter = LinkReaderSDK.getObjectGraph().get(Presenter.class);
        // Even a plain tel: payoff, built straight from the factory, must be refused by the
        // presenter while the manager is unauthorised.
        assertFalse(presenter.canPresentPayoff(PayoffFactory.getInstance().payoffForData("tel:5551234", TriggerType.QRCODE)));
    }
}

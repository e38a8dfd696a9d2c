/*
 * Checks Rentatix.createContextWithKey on a Robolectric device that passes the device check. setUp
 * reports GLES 2 and a camera before each test. One test shows the licence stage refusing, with a
 * KeyException as the cause. The other shows that a missing resource, null or half-empty link
 * credentials and a missing camera each end with their own error type, not the licence refusal.
 * The refusal helper runs one creation and hands back the RentatixException it throws.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import java.security.KeyException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** createContextWithKey from the start, on a device with GLES 2, a camera and (stand-in) NEON. */
@RunWith(RobolectricTestRunner.class)
public class CreateContextTest {

    /** Any raw resource stands for the licence: the licence reader refuses every one. */
    private static final int LICENCE = android.R.raw.loaderror;
    /**
     * The second test expects createContextWithKey to answer this id with
     * CANNOT_FIND_LICENCE_KEY_RESOURCE.
     */
    private static final int NO_RESOURCE = 0x7f3f0000;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reads as GLES
        // 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // setUp runs before each test, so the camera turned off at the end of the second test is
        // back for the next one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test
    public void theDevicePassesAndTheLicenceIsRefused() {
        // The device check passes first, so the refusal that follows comes from the licence stage.
        assertTrue(Rentatix.deviceSupportsRentatixSDK(app));
        RentatixException refused = refusal(() -> Rentatix.createContextWithKey(app, LICENCE, "App", "secret",
                new GlobalOptions()));
        assertEquals(RentatixErrorType.LICENCE_KEY_EXCEPTION, refused.getErrorType());
        assertTrue(refused.getCause() instanceof KeyException);
    }

    @Test
    public void missingResourceBadCredentialsAndNoCameraEndBeforeTheLicence() {
        assertEquals(RentatixErrorType.CANNOT_FIND_LICENCE_KEY_RESOURCE, refusal(() -> Rentatix.createContextWithKey(
                app, NO_RESOURCE, "App", "secret", new GlobalOptions())).getErrorType());
        // The six-argument overload with null credentials gives PARAMETER_IS_NULL. Credentials
        // with a null first field give PARAMETER_INVALID. The five-argument form passes no
        // credentials at all.
        assertEquals(RentatixErrorType.PARAMETER_IS_NULL, refusal(() -> Rentatix.createContextWithKey(
                app, LICENCE, "App", "secret", new GlobalOptions(), null)).getErrorType());
        assertEquals(RentatixErrorType.PARAMETER_INVALID, refusal(() -> Rentatix.createContextWithKey(
                app, LICENCE, "App", "secret", new GlobalOptions(), new LinkCredentials(null, "secret"))).getErrorType());

        // The camera is turned off only after the other cases, so those ran on a supported device;
        // the same licence resource now gives RENTATIX_NOT_SUPPORTED.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals(RentatixErrorType.RENTATIX_NOT_SUPPORTED, refusal(() -> Rentatix.createContextWithKey(
                app, LICENCE, "App", "secret", new GlobalOptions())).getErrorType());
    }

    /**
     * Unlike Runnable, this lets each lambda throw the checked RentatixException.
     */
    private interface Creation {
        void run() throws RentatixException;
    }

    /**
     * Returns the exception the creation throws. If creation succeeds, fail throws an
     * AssertionError, so the null return is never reached and only satisfies Java's rule that the
     * method return a value.
     */
    private static RentatixException refusal(Creation creation) {
        try {
            creation.run();
        } catch (RentatixException e) {
            return e;
        }
        fail("the context was created");
        return null;
    }
}

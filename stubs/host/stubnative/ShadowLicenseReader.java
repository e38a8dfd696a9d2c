/*
 * Stand-in for the native licence reader behind LicenseReader: the licence check stays in force, so it refuses
 * every licence (KeyException) and decodes none.
 */
package stubnative;

import com.rentatix.aurasmasdk.jni.LicenseReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyException;

@Implements(LicenseReader.class)
public class ShadowLicenseReader {

    @Implementation
    protected Object getLicenseData(String podClassName, byte[] licence, String applicationName, boolean littleEndian)
            throws KeyException {
        throw new KeyException("The licence reader refuses every licence");
    }
}

/*
 * Stand-in for the native CPU features library behind CpuFeatures: the CPU has NEON.
 */
package stubnative;

import com.rentatix.aurasmasdk.jni.CpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuFeatures.class)
public class ShadowCpuFeatures {

    @Implementation
    protected static boolean hasNeon() {
        return true;
    }
}

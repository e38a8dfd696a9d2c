/*
 * Stand-in for the engine's native image assessment behind AssessmentHelper: it finds no issue in any image.
 */
package stubnative;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.AssessmentResult;
import com.rentatix.aurasmasdk.jni.AssessmentHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(AssessmentHelper.class)
public class ShadowAssessmentHelper {

    @Implementation
    protected static List<AssessmentResult> assessImage(Bitmap image) {
        return new ArrayList<>();
    }
}

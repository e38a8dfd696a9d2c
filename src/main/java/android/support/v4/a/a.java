package android.support.v4.a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import com.rentatix.rentatix2.graphics.ReferenceCountedDrawable;

/**
 * The older version's helpers, under the name that its build gave them. An instance is the callback that an
 * image view's releaseDrawables hands each reference-counted drawable to before letting it go.
 */
public interface a {

    /**
     * Takes the drawable before the image view releases it.
     */
    void a(ReferenceCountedDrawable drawable);

    /**
     * The pixels of dp density-independent pixels on the resources' display.
     */
    static float a(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Whether the screen is a tablet's: large or larger.
     */
    static boolean a(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

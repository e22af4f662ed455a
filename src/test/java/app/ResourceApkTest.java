/*
 * Checks under Robolectric that the app's manifest and resources load: the package name, the
 * application label and one drawable all resolve.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceApkTest {

    @Test
    public void manifestAndResourceApkLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.redplayer.redmusicplayer.musicplayer", context.getPackageName());
        assertEquals("Music Player", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // Non-null only when the id from DrawableIds resolves in the loaded resources.
        assertNotNull(context.getDrawable(DrawableIds.icDone));
    }
}

package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// App joins the build with the start (MainActivityNew); until then a plain Application stands in.
@Config(application = Application.class)
public class ResourceApkTest {

    @Test
    public void manifestAndResourceApkLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.redplayer.redmusicplayer.musicplayer", context.getPackageName());
        assertEquals("Music Player", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        assertNotNull(context.getDrawable(DrawableIds.icDone));
    }
}

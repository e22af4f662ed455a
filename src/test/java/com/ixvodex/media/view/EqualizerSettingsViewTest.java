/*
 * Runs the player's equalizer page against the equalizer owned by the bound MediaPlaybackService,
 * on a shadow that reports seven bands and a range of -1500 to 1500 mB. start mimics a fresh
 * process: it shuts Host down, clears the preset cache, reruns App.onCreate, binds PlayerManager,
 * opens PlayerActivity on the equalizer page, and waits until the page has its service. Each test
 * changes the bands through the page and reads the service's band levels through reflection.
 * restart destroys the activity and repeats start, so the tests can see what App and the page
 * apply from the database on the next start.
 */
package com.ixvodex.media.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvodex.media.Host;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.model.EqualizerPreset;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Optional;

/** The equalizer page of the player, on a service bound as the start binds it. */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen, where the page has room for its bars.
@Config(shadows = EqualizerSettingsViewTest.HostEqualizer.class, qualifiers = "w411dp-h891dp")
public class EqualizerSettingsViewTest {
    // "Bass Extreme" (8, 4, -2, -2, 0, 0, 0 dB) on the host below: 1/15 of its 1500 mB range a step.
    private static final int BASS_EXTREME = 2;
    /**
     * Band levels in millibels: 8 dB is 800 mB and -2 dB is -200.
     */
    private static final short[] BASS_EXTREME_LEVELS = {800, 400, -200, -200, 0, 0, 0};
    private static final short[] FLAT = new short[7];

    /** As a device's equalizer: the seven bands the presets name, levels from -1500 to 1500 mB. */
    @Implements(Equalizer.class)
    public static class HostEqualizer extends ShadowEqualizer {
        /**
         * Band centres in Hz, in the order the presets list them.
         */
        private static final int[] HZ = {60, 150, 400, 1000, 3000, 8000, 16000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // A duplicate, so reading the key moves nothing in the caller's buffer; audio-effect
            // parameters are laid out in native byte order.
            ByteBuffer key = param.duplicate().order(ByteOrder.nativeOrder());
            // The first int of the key is the parameter id; for a centre frequency, the second int
            // is the band index.
            switch (key.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(buffer(2).putShort(0, (short) 7));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(buffer(4).putShort(0, (short) -1500).putShort(2, (short) 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(buffer(2).putShort(0, (short) 0));
                case Equalizer.PARAM_CENTER_FREQ:
                    // Centre frequencies are reported in milliHertz: band 3 gives 1000 Hz times
                    // 1000, which is 1000000.
                    return Optional.of(buffer(4).putInt(0, HZ[key.getInt(4)] * 1000));
            }
            return super.getDefaultParameter(param);
        }

        private static ByteBuffer buffer(int size) {
            return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        }
    }

    private App app;
    private ActivityController<PlayerActivity> player;
    private EqualizerSettingsView view;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        start();
    }

    @After
    public void tearDown() throws Exception {
        player.pause().stop().destroy();
        Host.shutDown();
    }

    /** A start of the process over the stored database, with the player on its equalizer page. */
    private void start() throws Exception {
        Host.shutDown();
        // The presets are cached in a static field; clearing it makes this start load them again,
        // as a new process would, instead of keeping the previous start's list.
        Field presets = EqualizerPreset.class.getDeclaredField("presetCache");
        presets.setAccessible(true);
        presets.set(null, null);
        app.onCreate();
        Host.provideService();
        PlayerManager.instance.bind(app, app);
        idle();
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        ViewPager pager = player.get().findViewById(R.id.informationPager);
        // Page 2 of the pager is the equalizer page; the child search below finds its view
        // whatever order the pager keeps its children in.
        pager.setCurrentItem(2);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof EqualizerSettingsView) view = (EqualizerSettingsView) pager.getChildAt(i);
        }
        // The page looks the service up on a thread of its own.
        Field playerService = EqualizerSettingsView.class.getDeclaredField("playerService");
        playerService.setAccessible(true);
        // Waits up to 2000 ms for that field to be set before any test touches the page.
        assertTrue(Host.until(() -> get(playerService, view) != null, 2000));
    }

    private void restart() throws Exception {
        player.pause().stop().destroy();
        start();
    }

    @Test
    public void aPresetReachesTheServiceAndIsAppliedAgainAfterARestart() throws Exception {
        choose(BASS_EXTREME);
        assertArrayEquals(BASS_EXTREME_LEVELS, levels());
        // The chosen position also has to reach the stored settings, hence the wait of up to 2000
        // ms.
        assertTrue(Host.until(() -> app.database.getSettingDao().load().lastPosition == BASS_EXTREME, 2000));

        restart();
        assertArrayEquals(BASS_EXTREME_LEVELS, levels());
    }

    @Test
    public void aCustomPresetFromMovedBandsIsSavedListedAndAppliedAgain() throws Exception {
        // The 60 Hz bar dragged to 125 of 200: +2.5 dB.
        VerticalSeekBarNew band60 = view.findViewById(R.id.eq60);
        // The touch length along the bar: its height less the two paddings, used here as the bar's
        // track.
        float track = band60.getHeight() - band60.getPaddingLeft() - band60.getPaddingRight();
        // Measured up from the bar's bottom, offset by its left padding, 0.625 of the track is 125
        // of a 200-step bar.
        float y = band60.getHeight() - band60.getPaddingLeft() - 0.625f * track;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, that is a tap, set the bar to that position.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            band60.dispatchTouchEvent(MotionEvent.obtain(now, now, action, band60.getWidth() / 2f, y, 0));
        }
        idle();
        assertEquals(125, band60.getProgress());
        short[] moved = levels();
        assertNotEquals(0, moved[0]);
        RecyclerView list = view.findViewById(R.id.equalizer_settings_rcView);
        // Taken before saving; the saved preset is expected at this position afterwards.
        int custom = list.getAdapter().getItemCount() - 1;

        // The save icon opens the player's dialog for the new preset's name.
        view.findViewById(R.id.equalizer_settings_ivIcon).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.favorite_view_rlAdd_et)).setText("Mine");
        dialog.findViewById(R.id.favorite_view_rlAdd_tvOk).performClick();
        idle();
        // Polls for up to 2000 ms for a stored preset named Mine with a nonzero 60 Hz band.
        assertTrue(Host.until(() -> {
            for (EqualizerPreset preset : app.database.getEqPresetDao().getAll()) {
                if (preset.getName().equals("Mine")) return preset.eq60 != 0;
            }
            return false;
        }, 2000));

        // Switching to the first preset gives flat bands, so the levels checked next can only come
        // from reapplying Mine.
        choose(0);
        assertArrayEquals(FLAT, levels());
        choose(custom);
        assertEquals("Mine", ((TextView) list.findViewHolderForAdapterPosition(custom).itemView
                .findViewById(R.id.equalizer_item_tv)).getText().toString().trim());
        assertArrayEquals(moved, levels());
        // A full second of main-looper time lets delayed updates of the bars run before the 60 Hz
        // bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(125, band60.getProgress());
    }

    @Test
    public void switchedOffTheBandsAreFlatUntilItIsOnAgain() throws Exception {
        choose(BASS_EXTREME);
        View enabled = view.findViewById(R.id.eq_setting_switch);
        enabled.performClick();
        assertArrayEquals(FLAT, levels());
        // The on/off state is stored in the settings' shuffle field, which turns false once the
        // switch is off.
        assertTrue(Host.until(() -> !app.database.getSettingDao().load().shuffle, 2000));

        // On the next start App applies the stored state: flat bands, whatever the preset.
        restart();
        assertArrayEquals(FLAT, levels());
        view.findViewById(R.id.eq_setting_switch).performClick();
        // Switching back on restores Bass Extreme, so the preset was kept while the bands were
        // flat.
        assertArrayEquals(BASS_EXTREME_LEVELS, levels());
    }

    private void choose(int position) {
        RecyclerView list = view.findViewById(R.id.equalizer_settings_rcView);
        // A holder exists only for laid-out rows; scrolling and idling first keep
        // findViewHolderForAdapterPosition from returning null.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The band levels of the bound service's equalizer. */
    private static short[] levels() throws Exception {
        // Reads the service's private equalizer directly, so the check covers what reached the
        // audio effect rather than what the bars show.
        Field field = MediaPlaybackService.class.getDeclaredField("equalizer");
        field.setAccessible(true);
        Equalizer equalizer = (Equalizer) field.get(PlayerManager.instance.getService());
        short[] levels = new short[7];
        for (short band = 0; band < levels.length; band++) {
            levels[band] = equalizer.getBandLevel(band);
        }
        return levels;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running tasks posted with short delays as
        // well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so that the helper can be called inside the polling lambda.
            throw new AssertionError(e);
        }
    }
}

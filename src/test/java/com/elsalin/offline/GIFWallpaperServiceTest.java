/*
 * Drives the GIFWallpaperService engine on a 540x960 bitmap screen through WallpaperHost. The
 * tests move Robolectric's main looper clock forward to check which GIF frame has been drawn. They
 * cover the service's manifest entry and permission, the stretching and looping of the default
 * GIF, a chosen name with no file behind it, a GIF that stays on one frame, and that hiding the
 * wallpaper leaves nothing queued.
 */
package com.elsalin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIFWallpaperServiceTest {

    private final GIFWallpaperService service = Robolectric.setupService(GIFWallpaperService.class);
    private final Bitmap screen = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);

    @Test
    public void playsTheShippedGifStretchedOverTheSurface() throws Exception {
        WallpaperInfo info = WallpaperHost.find(service);
        assertEquals(GIFWallpaperService.class.getName(), info.getServiceName());
        assertEquals(Manifest.permission.BIND_WALLPAPER, info.getServiceInfo().permission);
        GIFWallpaperService.WallpaperEngine engine = (GIFWallpaperService.WallpaperEngine) service.onCreateEngine();
        WallpaperHost.show(engine, screen);
        // A scale of 10 on both axes stretches the GIF to fill the 540x960 screen, so the GIF is
        // 54x96.
        assertEquals(10f, engine.mScaleX, 0f);
        assertEquals(10f, engine.mScaleY, 0f);
        assertEquals(Color.RED, screen.getPixel(0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
        assertEquals(Color.BLUE, screen.getPixel(0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 1120 ms of idling in total, the GIF time reads only 120, so playback has started
        // over and is back on the red frame.
        assertEquals(120, engine.mWhen);
        assertEquals(Color.RED, screen.getPixel(0, 0));
    }

    @Test
    public void aChosenGifThatIsMissingGivesNoEngineAndStopsTheService() {
        // This is the same key SharedPreferencesUtilities reads, so the service looks for this
        // name instead of the shipped GIF.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("gifImageName", "missing.gif").commit();
        assertNull(service.onCreateEngine());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aStillGifKeepsShowingItsFrame() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("gifImageName", "still.gif").commit();
        WallpaperHost.show(service.onCreateEngine(), screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        assertEquals(Color.GREEN, screen.getPixel(0, 0));
    }

    @Test
    public void hiddenLeavesNoFramePending() {
        WallpaperService.Engine engine = service.onCreateEngine();
        WallpaperHost.show(engine, screen);
        engine.onVisibilityChanged(false);
        // A zero next task time means the main looper has nothing queued, so no redraw is left
        // scheduled after hiding.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

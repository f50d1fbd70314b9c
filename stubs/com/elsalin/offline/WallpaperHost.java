// Stand-in for the Android system's wallpaper host, which Robolectric lacks: it finds the live
// wallpaper, attaches its engine to a 540x960 bitmap screen, shows it, then hides and destroys it.
// Start: mvn -B test -Dtest=WallpaperHost
package com.elsalin.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    static WallpaperInfo find(Context context) throws Exception {
        return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    }

    static void show(WallpaperService.Engine engine, Bitmap screen) {
        ReflectionHelpers.setField(shadowOf(engine.getSurfaceHolder().getSurface()), "canvas", new Canvas(screen));
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        // The size is reported and the wallpaper is shown without any call to onSurfaceCreated,
        // which a real host makes before the first onSurfaceChanged.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        engine.onVisibilityChanged(true);
    }

    @Test
    public void run() throws Exception {
        WallpaperInfo info = find(RuntimeEnvironment.getApplication());
        System.out.println("Wallpaper found: " + info.getServiceName() + ", permission " + info.getServiceInfo().permission);
        WallpaperService service = Robolectric.buildService(
                Class.forName(info.getServiceName()).asSubclass(WallpaperService.class)).create().get();
        GIFWallpaperService.WallpaperEngine engine = (GIFWallpaperService.WallpaperEngine) service.onCreateEngine();
        if (engine == null) {
            System.out.println("No engine: the service stopped itself: " + shadowOf(service).isStoppedBySelf());
            return;
        }
        Bitmap screen = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888);
        show(engine, screen);
        long start = SystemClock.uptimeMillis();
        for (int shown = 0; shown < 50; shown++) {
            System.out.printf("%5d ms: GIF time %4d, scale %sx%s, screen #%06X%n", SystemClock.uptimeMillis() - start,
                    engine.mWhen, engine.mScaleX, engine.mScaleY, screen.getPixel(0, 0) & 0xFFFFFF);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        ReflectionHelpers.setField(engine, "mReportedVisible", false);
        engine.onVisibilityChanged(false);
        System.out.println("Hidden; next frame pending: "
                + !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        engine.onDestroy();
        System.out.println("Engine destroyed");
    }
}

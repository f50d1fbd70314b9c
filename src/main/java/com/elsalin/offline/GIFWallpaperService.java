/*
 * Live wallpaper that plays an animated GIF from the app's assets, with the file name read from
 * shared preferences. Each engine decodes the file into a Movie once, then redraws about every 40
 * ms by posting a Runnable to a static Handler shared by all engines. tick turns elapsed uptime
 * into a position within the animation so playback loops, and drawMovie stretches that frame over
 * the surface using scale factors set in onSurfaceChanged. Redraws are scheduled only while the
 * wallpaper is visible, and pending callbacks are removed when it is hidden or destroyed.
 */
package com.elsalin.offline;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

public class GIFWallpaperService extends WallpaperService {

    static final String TAG = "Wallpaper";
    /**
     * Shared by every engine; each engine removes only its own mDrawFrame, so engines do not
     * cancel each other.
     */
    static final Handler mWallpaperHandler = new Handler();
    private SharedPreferencesUtilities sharedPreferencesUtilities;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferencesUtilities = new SharedPreferencesUtilities(this);
    }

    @Override
    public Engine onCreateEngine() {
        // If the asset cannot be opened or read, null is returned and the service stops itself.
        WallpaperEngine engine = null;
        try {
            engine = new WallpaperEngine();
        } catch (IOException e) {
            Log.w(TAG, "Error creating WallpaperEngine", e);
            stopSelf();
        }
        return engine;
    }

    class WallpaperEngine extends Engine {
        private final Movie mWallpaper;
        private final int mWallpaperDuration;
        private final Runnable mDrawFrame;
        long mStart;
        int mWhen;
        float mScaleX;
        float mScaleY;

        WallpaperEngine() throws IOException {
            String gifImageName = sharedPreferencesUtilities.getGifImageName();
            // The preference value is a file name under the assets "image/" directory.
            InputStream is = getResources().getAssets().open("image/" + gifImageName);
            if (is == null) {
                throw new IOException("Unable to open R.raw.Wallpaper");
            }
            try {
                mWallpaper = Movie.decodeStream(is);
                // Duration is in milliseconds and can be 0, which tick handles explicitly.
                mWallpaperDuration = mWallpaper.duration();
            } finally {
                is.close();
            }
            // -1 marks that no frame has been drawn yet, so the first tick starts the clock at
            // position 0.
            mWhen = -1;
            mDrawFrame = new Runnable() {
                @Override
                public void run() { drawFrame(); }
            };
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mWallpaperHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) { drawFrame(); }
            else { mWallpaperHandler.removeCallbacks(mDrawFrame); }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Width and height scale independently, so the aspect ratio is not kept; a 540x960 GIF
            // on a 1080x1920 surface gets 2.0 for both.
            mScaleX = width / (mWallpaper.width() * 1.0f);
            mScaleY = height / (mWallpaper.height() * 1.0f);
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            drawFrame();
        }

        void drawFrame() {
            tick();
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    drawMovie(canvas);
                }
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // drawFrame is also called directly by visibility, surface and offset events, so
            // clearing first keeps at most one pending redraw.
            mWallpaperHandler.removeCallbacks(mDrawFrame);
            if (isVisible()) {
                mWallpaperHandler.postDelayed(mDrawFrame, 40);
            }
        }

        void tick() {
            if (mWhen == -1) {
                mWhen = 0;
                mStart = SystemClock.uptimeMillis();
            } else {
                long diff = SystemClock.uptimeMillis() - mStart;
                // Wraps elapsed time into the animation; for example a 1000 ms GIF with 2350 ms
                // elapsed shows position 350.
                mWhen = mWallpaperDuration == 0 ? 0 : (int) (diff % mWallpaperDuration);
            }
        }

        void drawMovie(Canvas canvas) {
            // save and restore keep the scale from affecting anything drawn after the movie on
            // this canvas.
            canvas.save();
            canvas.scale(mScaleX, mScaleY);
            mWallpaper.setTime(mWhen);
            mWallpaper.draw(canvas, 0.0f, 0.0f);
            canvas.restore();
        }
    }
}

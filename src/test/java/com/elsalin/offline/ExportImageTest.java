/*
 * Checks under Robolectric that ExportImage saves each picture as AImage plus the given extension,
 * in the LIVE Wallpapers folder of external storage. SaveImage must compress a bitmap to JPEG,
 * hand the path to the media scanner and show a toast with the outcome, and must skip the scan
 * when the file cannot be opened. SaveImageGif must copy a stream byte for byte, close it, and
 * leave an older file as it was when reading fails.
 */
package com.elsalin.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportImageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "LIVE Wallpapers");
    private final Bitmap picture = Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888);

    @Test
    public void saveImageWritesAJpegScansItAndTellsTheUser() throws IOException {
        new ExportImage().SaveImage(context, picture, ".jpg");
        File file = new File(folder, "AImage.jpg");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG file begins with the marker bytes FF D8, so these two checks show the bitmap was
        // compressed as JPEG rather than written raw.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(Collections.singleton(file.toString()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageThatCannotOpenItsFileScansNothingAndTellsTheUser() throws IOException {
        // A plain file in place of the folder means the folder cannot be made and the output file
        // inside it cannot be opened.
        folder.createNewFile();
        new ExportImage().SaveImage(context, picture, ".jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertEquals("Unable to save image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveImageGifWritesTheBytesUnchangedAndClosesTheStream() throws IOException {
        // This is a GIF89a header followed by a zero byte and an 0xFF byte, so a sign or text
        // conversion of the bytes would change the file and fail the comparison.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 0, (byte) 0xFF};
        boolean[] closed = {false};
        new ExportImage().SaveImageGif(context, new ByteArrayInputStream(gif) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }, ".gif");
        assertArrayEquals(gif, Files.readAllBytes(new File(folder, "AImage.gif").toPath()));
        assertTrue(closed[0]);
    }

    @Test
    public void saveImageGifWhoseReadFailsLeavesTheExistingFileUntouched() throws IOException {
        File file = new File(folder, "AImage.gif");
        folder.mkdirs();
        // Known content is written first, so the test can tell whether the failed export truncated
        // or replaced the file.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        new ExportImage().SaveImageGif(context, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        }, ".gif");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
}

/*
 * Writes images into a fixed folder under the external storage root: SaveImage compresses a Bitmap
 * to JPEG, while SaveImageGif copies a raw byte stream to disk unchanged. Each save method first
 * stores the caller's Context in a field, because the toast helpers and the media scan read it
 * from there. The file name is a fixed prefix plus the caller's suffix, so the caller supplies any
 * extension. After a JPEG write, the file is handed to the media scanner and a success toast is
 * shown.
 */
package com.elsalin.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExportImage {

	private String NameOfFolder = "/LIVE Wallpapers";
	private String NameOfFile = "AImage";
	private Context TheThis;
	
	public void SaveImage(Context context, Bitmap ImageToSave, String fill) {
		TheThis = context;
		String path = Environment.getExternalStorageDirectory().toString();
		File dir = new File(path + NameOfFolder);
		if (!dir.exists())
			dir.mkdirs();

		// The suffix is appended as given; for example ".jpg" yields "AImage.jpg", and reusing a
		// suffix overwrites the earlier file.
		File file = new File(dir, NameOfFile + fill);

		try
		{
			FileOutputStream fOut = new FileOutputStream(file);
			// Quality 85 is on the 0 to 100 JPEG scale.
			ImageToSave.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
			// The scan runs asynchronously; its listener only logs the resulting path and URI.
			MakeSureFileWasCreatedThenMakeAvabile(file);
			AbleToSave();
		}
		catch(IOException x)
		{
			UnableToSave();
		}
	}

	public void SaveImageGif(Context context, InputStream ImageToSave, String fill)
	{
		TheThis = context;
		String path =
			Environment.getExternalStorageDirectory().toString();
		File dir = new File(path + NameOfFolder);
		if (!dir.exists())
			dir.mkdirs();
		File mypath = new File(dir, NameOfFile + fill);

		FileOutputStream fos = null;
		try {
			// buffer the whole stream in memory before writing it out
			BufferedInputStream bis = new BufferedInputStream(ImageToSave);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads one byte at a time until read returns -1, holding the whole image in memory,
			// so a read failure happens before the output file is ever opened.
			for (int result = bis.read(); result!=-1; result = bis.read()) {
				baos.write(result);
			}

			fos = new FileOutputStream(mypath);
			fos.write(baos.toByteArray());
			fos.flush();
			System.err.println("s: " + mypath.length());
		} catch (Exception e) {
			e.printStackTrace();
			UnableToSave();
		} finally {
			// fos is still null if the failure came before opening the file, so there is nothing
			// to close.
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("error saving file", e.getMessage());
				}
			}
			// The input stream is closed here on every path, so callers must not reuse it
			// afterwards.
			try {
				ImageToSave.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("error saving file", e.getMessage());
			}
		}
	}

	private void MakeSureFileWasCreatedThenMakeAvabile(File file){
		MediaScannerConnection.scanFile(TheThis,
				new String[] { file.toString() }, null,
				new ScanCompletedListenr());
	}

	class ScanCompletedListenr implements MediaScannerConnection.OnScanCompletedListener{
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.e("ExternalStorage", "Scanned " + path + ":");
			Log.e("ExternalStorage", "-> uri=" + uri);
		}
	}

	private String getCurrentDateAndTime() {
		// Fields run from year down to second, joined by hyphens.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Calendar c = Calendar.getInstance();
		return dateFormat.format(c.getTime());
	}

	private void UnableToSave(){
		Toast.makeText(TheThis, "Unable to save image", Toast.LENGTH_SHORT).show();
	}

	private void AbleToSave(){
		Toast.makeText(TheThis, "Image saved", Toast.LENGTH_SHORT).show();
	}

}

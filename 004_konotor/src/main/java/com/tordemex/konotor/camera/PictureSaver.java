package com.tordemex.konotor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tordemex.konotor.config.KonotorPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves a picture the camera took into the image cache and hands its file URL to the callback.
 */
public class PictureSaver implements Camera.PictureCallback {

	private static String TAG = PictureSaver.class.getName();
	private final Context context;
	private final Handler.Callback callback;

	public PictureSaver(Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void onPictureTaken(byte[] imageData, Camera camera) {
		File cacheDir = KonotorPrefs.getCacheImageDir(context
				.getApplicationContext());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sdf.format(new Date());
		// Names have one-second resolution, as "Picture_<yyyyMMddHHmmss>.jpg". A second capture
		// within the same second reuses the name and overwrites the first file.
		String imageFileName = "Picture_" + date + ".jpg";
		String filename = cacheDir.getPath() + File.separator + imageFileName;
		File pictureFile = new File(filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pictureFile);
			fos.write(imageData);
			fos.flush();
			android.os.Message msg = new android.os.Message();
			Bundle b = new Bundle();
			b.putString("p_f_p", "file:///" + pictureFile.getAbsolutePath());
			msg.setData(b);
			// The callback runs before the success toast, on the thread that delivered the
			// picture. If it throws, the catch shows the failure toast even though the file was
			// written.
			callback.handleMessage(msg);
			Toast.makeText(context, "New Image saved:",
					Toast.LENGTH_LONG).show();
		} catch (Exception error) {
			Toast.makeText(context, "Image could not be saved.",
					Toast.LENGTH_LONG).show();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

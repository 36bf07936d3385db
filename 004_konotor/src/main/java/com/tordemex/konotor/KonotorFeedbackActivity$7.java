package com.tordemex.konotor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.tordemex.konotor.config.KonotorPrefs;

import java.io.File;
import java.io.IOException;

/**
 * The picture button's click handler. It goes straight to the gallery when only the gallery is
 * allowed, otherwise it offers camera or gallery.
 */
final class KonotorFeedbackActivity$7 implements View.OnClickListener {

		private KonotorFeedbackActivity activity;

		KonotorFeedbackActivity$7(KonotorFeedbackActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) { 
			
			if (KonotorPrefs.getOnlyGallery(activity.getApplicationContext())) { 
				activity.pickImage();
			} else {
				CharSequence[] options = new CharSequence[] { "Take a picture",
						"Upload from gallery" };
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);

				builder.setItems(options,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The item order matches the options array: 0 opens the camera, 1
								// the gallery.
								case 0:
									Intent intent = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									File imagePath = null;
									try {
										imagePath = activity.createImageFile();
									} catch (IOException e) {
										e.printStackTrace();
										break;
									}
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(imagePath));
									// 126 must equal TAKE_PICTURE_REQUEST in the activity so the
									// camera result reaches the capture branch there.
									activity.startActivityForResult(intent,
											126);
									break;
								case 1:
									activity.pickImage();
									break;
								default:
									break;
								}
							}
						});
				builder.show();

			}
		}
				
	};

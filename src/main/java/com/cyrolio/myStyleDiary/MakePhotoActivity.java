/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both the camera
 * and the preview surface exist, whichever arrives last. The capture button writes the JPEG bytes
 * to a new file in the cache directory and returns its file Uri. The gallery button starts an
 * ACTION_GET_CONTENT pick and returns the picked Uri as is.
 */
package com.cyrolio.myStyleDiary;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen: returns RESULT_OK with the Uri of the photo taken, or of the image picked in the
 * gallery, as data; Back returns RESULT_CANCELED.
 */
public class MakePhotoActivity extends Activity implements SurfaceHolder.Callback {

	private static final int REQ_CODE_GALLERY = 1;

	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);

		findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while the camera could not be opened.
				if (mCamera != null) mCamera.takePicture(null, null, mJpegCallback);
			}
		});
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, REQ_CODE_GALLERY);
			}
		});
	}

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Named by the current time in milliseconds, inside the app's cache directory.
			File photo = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(photo);
				out.write(data);
				out.close();
				// On a write failure nothing is returned and the activity stays open.
				returnImage(Uri.fromFile(photo));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	private void returnImage(Uri image) {
		setResult(RESULT_OK, new Intent().setData(image));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled pick, or one without a Uri, leaves this screen open.
		if (requestCode == REQ_CODE_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
			returnImage(data.getData());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws when the camera cannot be opened; mCamera then stays null, and
		// capture and preview do nothing.
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Released here so the camera is free while paused; nulled so the click handler and
			// startPreview see it gone.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated, since either may come last.
		if (mCamera == null || mHolder == null) return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that a later onResume does not attach the preview to a destroyed surface.
		mHolder = null;
	}
}

/*
 * Scans a code and returns its text as the result extra "RESULT". onResume asks for camera
 * permission or opens the camera. The camera and the preview surface can become ready in either
 * order, so openCamera and surfaceCreated each start the preview only when the other one is
 * already present. Every preview frame goes to decode, and the first successful decode sets the
 * result and finishes. onPause stops and releases the camera each time.
 */
package com.pridero.ehome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.pridero.ehome.proto.Log;

import java.io.IOException;

/**
 * QR / bar code scanner. Decodes camera preview frames (or an image file given as extra "IMAGE")
 * and returns the text as result extra "RESULT".
 */
public class CaptureActivity extends MyActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	private Camera.Size size;
	private SurfaceHolder holder;
	private TextView txtResult;
	/**
	 * One reader serves every attempt and is reset after each one.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		txtResult = (TextView) findViewById(R.id.txtResult);
		((SurfaceView) findViewById(R.id.viewfinder_view)).getHolder().addCallback(this);
		String image = getIntent().getStringExtra("IMAGE");
		// A decoded image file that contains a code finishes the activity at once, and onResume
		// then skips opening the camera.
		if (image != null) {
			Bitmap bmp = BitmapFactory.decodeFile(image);
			if (bmp != null)
				decodeBitmap(bmp);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing())
			return;
		// From API 23 the camera permission is granted at run time; the camera opens only after a
		// grant.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A refusal, or an empty result from a cancelled request, closes the scanner.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			openCamera();
		else
			finish();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		// A repeated onResume does not open a second camera.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			// The preview size is kept because frame bytes carry no dimensions, and onPreviewFrame
			// needs them.
			size = params.getPreviewSize();
			if (params.getSupportedFocusModes() != null
					&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			// This rotates only the on-screen preview for portrait; the frame data stays in sensor
			// orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			if (holder != null)
				startPreview();
		} catch (RuntimeException e) {
			Log.e("Camera open failed: " + e);
			if (camera != null)
				camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("Camera preview failed: " + e);
		}
	}

	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		// Clearing the holder stops a later openCamera from attaching to a destroyed surface.
		holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		decodeFrame(data, size.width, size.height);
	}

	/** Decodes one NV21 (or any Y-first) preview frame. */
	public boolean decodeFrame(byte[] data, int width, int height) {
		// The whole frame is scanned as the crop, without horizontal reversal.
		return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
	}

	public boolean decodeBitmap(Bitmap bmp) {
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return decode(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels));
	}

	private boolean decode(LuminanceSource source) {
		// Frames arriving after a result, while the activity finishes, are ignored.
		if (isFinishing())
			return false;
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return false;
		} finally {
			reader.reset();
		}
		txtResult.setText(text);
		setResult(RESULT_OK, new Intent().putExtra("RESULT", text));
		finish();
		return true;
	}
}

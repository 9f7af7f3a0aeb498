/*
 * Runs a camera preview on the layout's surface and tries to read a QR code from each preview
 * frame. The surface callback is added in onResume and removed in onPause. surfaceCreated opens
 * the camera, and onPause or surfaceDestroyed releases it through closeCamera. Each frame goes to
 * onPreviewFrame, which finishes with the code's text once one decodes.
 */
package com.bralero.kpt;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera's preview and returns the text of the first QR code read as "url".
 */
@SuppressWarnings("deprecation")
public class CodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera        mCamera = null;
	/**
	 * Read when the camera opens and null until then, so frames that come before it are skipped.
	 */
	private Camera.Size   mSize   = null;
	private SurfaceHolder mHolder = null;
	private QRCodeReader  mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code);
		mHolder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHolder.addCallback(this);
	}

	@Override
	protected void onPause() {
		mHolder.removeCallback(this);
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mSize = mCamera.getParameters().getPreviewSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Releases whatever was opened, so a failed open leaves no camera held.
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	/**
	 * Decodes one NV21 preview frame: its first width x height bytes are the luminance.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// isFinishing blocks a second result, because frames keep arriving until onPause stops the
		// preview.
		if (mSize == null || isFinishing())
			return;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mSize.width, mSize.height,
				0, 0, mSize.width, mSize.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("url", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		} finally {
			// Clears the reader's state so that each frame decodes on its own.
			mReader.reset();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before release so that no frame arrives afterwards. Setting
			// mCamera to null makes a second call, from surfaceDestroyed and then onPause, do
			// nothing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}

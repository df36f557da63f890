// Stands in for the QR scanner screen (com.dtr.zbar.scan.CaptureActivity, a scanner library the app
// starts for a card number): it opens the camera on its preview surface, decodes each preview frame
// (NV21: the luminance plane first) with ZXing core and returns the first code it reads as result
// code -2 with the extra "result".
package com.dtr.zbar.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velsalio.ecardkeyb.R;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			// no camera to be had: nothing can be scanned
			closeCamera();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // no code in this frame: wait for the next one
		} finally {
			mReader.reset();
		}
		closeCamera();
		setResult(-2, new Intent().putExtra("result", result.getText()));
		finish();
	}

	private void closeCamera() {
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}

/*
 * Opens the camera in onResume and releases it in onPause, while the preview streams each frame to
 * onPreviewFrame. Each frame is read as luminance over the full preview size and decoded with the
 * ZXing QR reader; frames without a code are dropped. Decoded text is parsed as a URI, and its ip
 * and port query parameters go out as broadcast extras.
 */
package com.talretra.wifishare.fragment;

import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talretra.wifishare.R;
import com.dalvoro.common.Mylog;

import java.io.IOException;

/**
 * Previews the camera, decodes each frame as a QR code and, once a code reads, hands the ip and
 * port it carries to FragmentHome through ACTION_SCAN_FINISH.
 */
public class FragmentQRScanner extends BaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String ACTION_SCAN_FINISH = "com.talretra.wifishare.fragment.FragmentQRScanner.ACTION_SCAN_FINISH";

	SurfaceView svPreview;
	Camera camera;
	String lastText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qrscanner, container, false);
		svPreview = view.findViewById(R.id.sv_preview);
		svPreview.getHolder().addCallback(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing this lets the same code be reported again after the page returns.
		lastText = null;
		try {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			// A surface that outlives a pause gets no new surfaceCreated, so it is called here to
			// attach the preview and start it.
			surfaceCreated(svPreview.getHolder());
		} catch (RuntimeException e) {
			Mylog.printStackTrace(e);
			toast("无法打开相机");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before stopping, so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can appear before the camera opens, or after opening failed.
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Mylog.printStackTrace(e);
		}
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width * height bytes are read as luminance, which fits the preview's default
		// NV21 format, where the Y plane comes first.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException | IllegalArgumentException e) {
			// A frame with no readable code is dropped; the next frame tries again.
			return;
		}
		// Each code is reported once. A code with ip and port ends the scan until the page shows
		// again; after one without them scanning goes on, so another code can be read.
		if (text.equals(lastText)) return;
		lastText = text;
		Uri uri = Uri.parse(text);
		Bundle extras = new Bundle();
		// An opaque URI such as a mailto: link has no query to read, so both values become null.
		extras.putString("ip", uri.isHierarchical() ? uri.getQueryParameter("ip") : null);
		extras.putString("port", uri.isHierarchical() ? uri.getQueryParameter("port") : null);
		if (extras.getString("ip") != null && extras.getString("port") != null) {
			// Only a code with both values stops the frames; the broadcast goes out in either
			// case, so the receiver can get a null ip or port.
			camera.setPreviewCallback(null);
		}
		broadcastManager.sendBroadcast(ACTION_SCAN_FINISH, extras);
	}
}

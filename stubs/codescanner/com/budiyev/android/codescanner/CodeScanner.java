/*
 * Stand-in for the code scanner library, which no registry serves: only the members this app calls.
 * startPreview opens the camera (android.hardware.Camera) and decodes its preview frames as QR codes
 * with zxing; the first decoded code goes to the DecodeCallback and stops the preview until
 * startPreview is called again.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class CodeScanner {
    private static final String TAG = "CodeScanner";
    private final SurfaceHolder mHolder;
    private final QRCodeReader mReader = new QRCodeReader();
    private DecodeCallback mDecodeCallback;
    private Camera mCamera;
    private Camera.Size mSize;

    public CodeScanner(Context context, CodeScannerView view) {
        mHolder = view.mPreview.getHolder();
        mHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The preview surface often appears after startPreview: show the running preview.
                if (mCamera != null) {
                    startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mDecodeCallback = callback;
    }

    public void startPreview() {
        try {
            if (mCamera == null) {
                mCamera = Camera.open(0);
                mSize = mCamera.getParameters().getPreviewSize();
            }
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this::decode);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Camera preview failed", e);
        }
    }

    public void releaseResources() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void decode(byte[] frame, Camera camera) {
        // The Y plane of an NV21 frame is a grey image of the whole preview.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, mSize.width, mSize.height,
                0, 0, mSize.width, mSize.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            camera.setPreviewCallback(null);
            camera.stopPreview();
            if (mDecodeCallback != null) {
                mDecodeCallback.onDecoded(result);
            }
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }
}

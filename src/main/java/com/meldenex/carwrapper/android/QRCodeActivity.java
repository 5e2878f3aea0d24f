package com.meldenex.carwrapper.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;

import java.io.IOException;
import java.util.HashSet;

public class QRCodeActivity extends AppCompatActivity implements Detector.Processor<Barcode>,
        ViewTreeObserver.OnGlobalLayoutListener, SurfaceHolder.Callback {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;
    private static String[] REQUEST_PERMISSIONS = {Manifest.permission.CAMERA};

    public static final String CWRPUSH_SCHEME = "cwrpush";
    private static final String CWRPUSH_PREFIX = CWRPUSH_SCHEME + "://";

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView cameraView;

    /**
     * Cleared on the first frame that holds a QR code, so only one code is handled per activity
     * instance; recreate() yields a new instance with it true again.
     */
    private boolean canScanQRCode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cameraView = findViewById(R.id.surface_view);
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeDetector.setProcessor(this);
        // Camera setup waits for layout because the preview size comes from the SurfaceView's
        // measured height and width, which are zero before layout.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onGlobalLayout() {
        // Reassigns cameraView and proceeds only once the view is found; the listener is then
        // removed so the CameraSource is built once.
        if ((cameraView = findViewById(R.id.surface_view)) != null) {
            cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(cameraView.getHeight(), cameraView.getWidth())
                    .setAutoFocusEnabled(true)
                    .build();
            requestCameraPermission();
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On grant, recreate() reruns onCreate and the layout pass, which now finds the
            // permission held and registers the surface callback.
            recreate();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // A denial, an empty result (such as an interrupted request) or another request code
            // closes the screen.
            finish();
        }
    }

    private void requestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUEST_PERMISSIONS, REQUEST_PERMISSION_CAMERA);
        } else {
            // Registering here means surfaceCreated, which starts the preview, only fires after
            // the permission is known to be held.
            cameraView.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }

        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Permission is checked again right before start; an IOException from start, when the
            // camera cannot be opened, also finishes the screen.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                cameraSource.start(cameraView.getHolder());
            }
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the preview when the surface goes away; the camera is released only in onDestroy,
        // so a recreated surface can start it again.
        cameraSource.stop();
    }

    @Override
    public void release() {

    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Only the first detected code in the frame is read, and the flag is cleared at once so
        // later frames, which keep arriving, are ignored.
        if (barcodes.size() != 0 && canScanQRCode) {
            canScanQRCode = false;
            String barcode = barcodes.valueAt(0).displayValue;
            if (barcode.startsWith(CWRPUSH_PREFIX)) {
                subscribeTopic(this, barcode.replace(CWRPUSH_PREFIX, ""), true);
            }
        }
    }

    /**
     * Overload that leaves the calling screen open after the dialog is confirmed.
     */
    public static void subscribeTopic(Context context, String topic) {
        subscribeTopic(context, topic, false);
    }

    public static void subscribeTopic(Context context, String topic, boolean closeActivity) {
        Prefs prefs = App.get(context).getPrefs();
        // Subscribing always turns push messages on, which the settings checkbox picks up on
        // resume.
        prefs.setPushMessages(true);

        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        // The contains check keeps one entry per topic; scanning news twice stores it once, and
        // the set is written back either way.
        HashSet<String> pushTopics = prefs.getPushTopics();
        if (!pushTopics.contains(topic)) {
            pushTopics.add(topic);
        }
        prefs.setPushTopics(pushTopics);

        // Show the confirmation dialog on the main thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is built on the given context, so that context must be able to show a
                // window; OK finishes it only when closeActivity is set and the context is an
                // Activity.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.pushMessages_subscribed_to_notifications)
                        .setMessage(context.getString(R.string.pushMessages_subscribed_to) + " " + topic)
                        .setPositiveButton(R.string.alertOkBtn, (dialog, which) -> {
                            if (closeActivity && context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        })
                        .show();
            }
        };
        // Posting an empty message runs handleMessage on the main looper, even when this is called
        // from the detector's processing thread via receiveDetections.
        handler.obtainMessage(0, null).sendToTarget();
    }
}

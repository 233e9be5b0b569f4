/*
 * Runs a full-screen camera screen that takes a single photo and then closes itself. Each resume
 * opens the CameraView when camera permission is held and otherwise asks for it, either at once or
 * through a rationale dialog. Opening and closing the camera turn on and off an orientation
 * listener that rotates the buttons and the progress overlay. A captured picture's bytes go to a
 * lazily started background thread. That thread writes them to a new file, hands the path to a
 * DriveClient for upload, and broadcasts a widget update. Whether the write succeeds or fails, the
 * screen then finishes.
 */
package com.solrilix.visualmemo.camera.cameraview;

import android.Manifest;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.sync.DriveClient;
import com.solrilix.visualmemo.util.BaseActivity;
import com.solrilix.visualmemo.util.Constants;
import com.solrilix.visualmemo.util.FileUtil;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.PictureResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class InstantGoogleCameraActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "InstantCamera";

    /**
     * The same code goes to the direct request and to the rationale dialog, so both results reach
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Parallel to FLASH_ICONS: index i in one matches index i in the other, and currentFlash
     * indexes both.
     */
    private static final Flash[] FLASH_OPTIONS = { Flash.AUTO, Flash.OFF, Flash.ON};

    private static final int[] FLASH_ICONS = {
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_off,
            R.drawable.ic_flash_on
    };

    private MediaPlayer cameraGateSound;

    private AudioManager audioManager;

    /**
     * Created on first use by getBackgroundHandler and shut down in onDestroy.
     */
    private Handler mBackgroundHandler;

    private FloatingActionButton takePictureButton;
    private ImageButton switchCameraButton;
    private ImageButton flashButton;
    private TextView loadingTextView;

    private ProgressBar progressBar;

    /**
     * Replaced with a fresh getInstance result for every saved picture.
     */
    private DriveClient driveClient = null;

    /**
     * Starts at 0, the AUTO entry; each tap of the flash button moves it one place.
     */
    private int currentFlash;

    private CameraView cameraView;

    private CameraOrientationListener cameraOrientationListener;

    /**
     * Read once in onCreate, so a change to the preference is only seen when the screen is created
     * again.
     */
    private boolean cameraGateSoundEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_view);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of false keeps the shutter sound off until the preference has been set.
        cameraGateSoundEnabled = sharedPreferences.getBoolean(Constants.PREFERENCE_SOUND, false);

        takePictureButton = findViewById(R.id.take_picture);
        flashButton = findViewById(R.id.switch_flash);
        switchCameraButton = findViewById(R.id.switch_camera);
        takePictureButton.setOnClickListener(onClickListener);
        flashButton.setOnClickListener(onClickListener);
        switchCameraButton.setOnClickListener(onClickListener);

        setItemColor(flashButton);
        setItemColor(switchCameraButton);

        // Maps each mode code from the listener to a rotation for the on-screen items: 1 to
        // DEGREE_0, 6 to DEGREE_270, 3 to DEGREE_180, 8 to DEGREE_90.
        cameraOrientationListener = new CameraOrientationListener(this){
            @Override
            public void onCameraOrientationModeChanged(int orientation) {
                switch (orientation) {
                    case 1:
                        setScreenItemsRotation(Constants.DEGREE_0);
                        break;
                    case 6:
                        setScreenItemsRotation(Constants.DEGREE_270);
                        break;
                    case 3:
                        setScreenItemsRotation(Constants.DEGREE_180);
                        break;
                    case 8:
                        setScreenItemsRotation(Constants.DEGREE_90);
                        break;
                    default:
                        setScreenItemsRotation(Constants.DEGREE_0);
                }
            }
        };

        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.progressBar);
        loadingTextView = findViewById(R.id.loadingTextView);

        cameraView = findViewById(R.id.camera);
        cameraView.addCameraListener(cameraListener);

        cameraGateSound = MediaPlayer.create(this, R.raw.camera_gate_sound);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Once the permission has been granted through either request path, the camera opens on
        // the next onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.open();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
            ConfirmationDialogFragment
                    .newInstance(R.string.camera_permission_warning,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION,
                            R.string.permission_denied)
                    .show(getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing fires onCameraClosed, which turns off the orientation listener until the next
        // open.
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely, available from API 18, lets messages already due finish first; quit drops
        // all pending messages.
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }

        cameraView.destroy();
        // create returns null when the sound can't be loaded.
        if (cameraGateSound != null) {
            cameraGateSound.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An interrupted request gives empty arrays, a cancellation. The next onResume asks
            // again.
            if (grantResults.length == 0) {
                return;
            }
            // Only the camera permission was requested, so any other shape of result is treated as
            // an error.
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission.");
            }
            // A denial shows a toast. The next onResume asks again, through the rationale dialog;
            // without one (denied for good) the request would fail again at once, so the screen
            // closes.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_permission_warning,
                        Toast.LENGTH_SHORT).show();
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    finishAndRemove();
                }
            }
        }
    }

    // region SCREEN TOUCH

    private void setScreenItemsRotation(int degree){
        takePictureButton.setRotation(degree);
        flashButton.setRotation(degree);
        switchCameraButton.setRotation(degree);
        // The progress overlay turns with the buttons, so the loading text keeps the same
        // orientation.
        progressLayout.setRotation(degree);
    }

    private void setItemColor(ImageButton imageButton){
        imageButton.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (cameraView == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.switch_flash:
                    // Cycles 0, 1, 2, 0: from the start value 0 (AUTO), the first tap gives OFF,
                    // the next ON, then AUTO again.
                    currentFlash = (currentFlash + 1) % FLASH_OPTIONS.length;
                    cameraView.setFlash(FLASH_OPTIONS[currentFlash]);
                    flashButton.setImageDrawable(getResources().getDrawable(FLASH_ICONS[currentFlash]));
                    break;
                case R.id.take_picture:
                    // The sound plays only in normal ringer mode, so silent and vibrate modes stay
                    // quiet.
                    if (cameraGateSoundEnabled && audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL)
                        cameraGateSound.start();
                    cameraView.takePicture();
                    break;
                case R.id.switch_camera:
                    // Any facing other than FRONT switches to FRONT.
                    cameraView.setFacing(cameraView.getFacing() == Facing.FRONT ? Facing.BACK : Facing.FRONT);
                    break;
            }
        }
    };

    // endregion

    private ConstraintLayout progressLayout;

    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraOpened(CameraOptions options) {
            super.onCameraOpened(options);
            Log.d(TAG, "onCameraOpened");

            // Orientation tracking runs only while the camera is open.
            cameraOrientationListener.enable();
        }

        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            Log.d(TAG, "onCameraClosed");

            cameraOrientationListener.disable();
        }

        @Override
        public void onPictureTaken(PictureResult result) {
            super.onPictureTaken(result);

            Log.d(TAG, "onPictureTaken");

            final byte[] data = result.getData();

            // The file write and the upload run off the UI thread, and view changes go back
            // through runOnUiThread.
            getBackgroundHandler().post(() -> {
                // write a file to a directory
                Log.d(TAG, "Creating picture in directory");
                File mFile = FileUtil.generateNewFile();

                // The progress views stay visible until the activity finishes, and they cover both
                // the write and the upload.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.VISIBLE);
                    loadingTextView.setVisibility(View.VISIBLE);});

                // The upload starts only after write returns, so a failed write skips it;
                // try-with-resources closes the stream before finally runs.
                try (OutputStream output = new FileOutputStream(mFile)) {
                    output.write(data);
                    // upload to drive, once the picture is written
                    driveClient = DriveClient.getInstance(getApplicationContext());
                    // When no client is returned the file stays local and the upload is skipped.
                    if( driveClient != null ){
                        driveClient.uploadImage(getApplicationContext(), mFile.getAbsolutePath());
                    }
                } catch (IOException e) { Toast.makeText(getApplicationContext(), "Can't write or close output stream", Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "Cannot write or close output stream cause: " + mFile, e);
                } finally {
                    updateAppWidget();
                    finishAndRemove();
                }
            });
        }

    };

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private Handler getBackgroundHandler() {
        // Logs on every call, even when an existing handler is returned.
        Log.d(TAG, "Creating background handler");
        // The thread is created once and reused, so pictures taken later queue on it in order.
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    private void updateAppWidget(){
        // Both values come from the launching intent: without a widget id it is
        // INVALID_APPWIDGET_ID, and without a layout extra it is stack_view_screen.
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Intent updateIntent = new Intent(getApplicationContext(), VisualMemoProvider.class);
        int layoutResourceId = getIntent().getIntExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen);
        // The intent names VisualMemoProvider, and its extras ask the widget to scroll to the top
        // and mark that a new photo exists.
        updateIntent.setAction(Constants.RECEIVE_UPDATE);
        updateIntent.putExtra(Constants.SCROLL_TO_TOP, true);
        updateIntent.putExtra(Constants.LAYOUT_RESOURCE, layoutResourceId);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.putExtra(Constants.NEW_PHOTO, true);
        sendBroadcast(updateIntent);
    }

    /**
     * Keeps its message, permissions and request code in the fragment arguments so that
     * onCreateDialog can read them back.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        private static final String ARG_PERMISSIONS = "permissions";
        private static final String ARG_REQUEST_CODE = "request_code";
        private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

        /**
         * message and notGrantedMessage are string resource ids and are shown as text later.
         */
        static ConfirmationDialogFragment newInstance(int message, String[] permissions,
                                                      int requestCode, int notGrantedMessage) {
            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, message);
            args.putStringArray(ARG_PERMISSIONS, permissions);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Relies on the arguments that newInstance always sets.
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getInt(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                        if (permissions == null) {
                            throw new IllegalArgumentException();
                        }
                        // The request uses the stored code, so its result reaches the activity's
                        // onRequestPermissionsResult as REQUEST_CAMERA_PERMISSION.
                        ActivityCompat.requestPermissions(getActivity(),
                                permissions,
                                args.getInt(ARG_REQUEST_CODE));
                    })
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> Toast.makeText(getActivity(),
                                    args.getInt(ARG_NOT_GRANTED_MESSAGE),
                                    Toast.LENGTH_SHORT).show())
                    .create();
        }
    }

}

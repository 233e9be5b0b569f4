/*
 * Shows one stored image at full size with its creation date, and lets the user swipe between
 * images, share the current one, or tap anywhere to close. The file paths come from
 * ArrayBitmapRepository in onCreate, and filePosition indexes into that list. The fling handler
 * moves the index by one and calls showImage, and shareImage reads the same index. filePosition
 * survives recreation through onSaveInstanceState and is restored before the first showImage call.
 */
package com.solrilix.visualmemo.fullscreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.util.ArrayBitmapRepository;
import com.solrilix.visualmemo.util.BaseActivity;
import com.solrilix.visualmemo.util.BitmapCreator;
import com.solrilix.visualmemo.util.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FullScreenActivity extends BaseActivity {
    private ArrayBitmapRepository bitmapRepository = new ArrayBitmapRepository();
    private List<String> dataFilenames = new ArrayList<>();
    /**
     * Index into dataFilenames of the image on screen; showing, swiping, sharing and state saving
     * all read it.
     */
    private int filePosition;
    private ImageView imageView;
    private View mainView;
    private PhotoView photoView;
    private TextView textView;

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen);
        mainView = findViewById(R.id.full_screen_relative);

        imageView = findViewById(R.id.share_button);
        imageView.setOnClickListener(view -> shareImage(filePosition));

        textView = findViewById(R.id.title_text);
        photoView = findViewById(R.id.photo_view);
        photoView.setOnOutsidePhotoTapListener(view -> finishAndRemove());
        photoView.setOnPhotoTapListener((view, x, y) -> finishAndRemove());
        // A fling counts only when it is mainly horizontal and both its distance and its speed
        // exceed 100. A drag from x 50 to x 300 gives diffX 250 and steps back one image, while a
        // leftward drag steps forward. At either end of the list the fling is refused with false.
        // In every other case, including vertical flings and any exception inside, it is reported
        // as handled.
        photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            if (filePosition == 0) {
                                return false;
                            } else {
                                photoView.clearAnimation();
                                photoView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left));
                                filePosition--;
                                showImage(filePosition);
                            }
                        } else {
                            if (filePosition == dataFilenames.size() - 1) {
                                return false;
                            } else {
                                photoView.clearAnimation();
                                photoView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
                                filePosition++;
                                showImage(filePosition);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return true;
        });
        mainView.setOnClickListener(view -> finishAndRemove());

        // A saved position wins over the intent extra, so recreation keeps the current image;
        // without either, the first image is shown.
        if (savedInstanceState != null) {
            filePosition = savedInstanceState.getInt(Constants.ITEM_POSITION);

        } else {
            filePosition = getIntent().getIntExtra(Constants.ITEM_POSITION, 0);
        }

        // The repository must be refreshed and its paths copied before showImage, which indexes
        // dataFilenames.
        bitmapRepository.update();
        dataFilenames = bitmapRepository.getFilePaths();
        showImage(filePosition);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(Constants.ITEM_POSITION, filePosition);
    }

    /**
     * Loads the full-size bitmap for the given index; a null bitmap closes the screen instead of
     * leaving an empty viewer.
     */
    private void showImage(int filePosition) {
        Bitmap bitmap = BitmapCreator.getInstance().getBitmap(getApplicationContext(),
                dataFilenames.get(filePosition), BitmapCreator.FULL_SIZE);

        if (bitmap != null) {
            photoView.setImageDrawable(new BitmapDrawable(bitmap));
            String createdDate = BitmapCreator.getInstance().getBitmapCreationDate(dataFilenames.get(filePosition));
            textView.setText(createdDate);
        } else {
            finishAndRemove();
            return;
        }
    }

    /**
     * Shares the file at the given index through the system chooser; the read-grant flag lets the
     * chosen app open the content URI.
     */
    private void shareImage(int filePosition) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");

        // A content URI from the app's FileProvider, which the receiver is granted to read.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                new File(dataFilenames.get(filePosition)));
        Log.i(Constants.LOG_TAG, uri.toString());
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image_title)));
    }

}

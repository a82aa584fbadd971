/*
 * Sends an image to uCrop for cropping, with the PNG result saved to a uniquely named file in the
 * app cache.
 */
package com.belbenor.backgroundchanger;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

import java.util.Locale;

public class startc extends AppCompatActivity {
    public void startCropActivity(Uri uri) {
        Uri destinationUri = buildUri();
        Log.d("daxxxxx:",String.valueOf(destinationUri));
        UCrop uCrop = UCrop.of(uri, destinationUri);
        // Output is capped at 1080x1920 and keeps the source's aspect ratio; the result comes back
        // to this activity.
        uCrop.withMaxResultSize(1080, 1920);
        uCrop.useSourceImageAspectRatio();
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    private Uri buildUri() {
        // Naming each file by the current millisecond keeps successive crops from overwriting each
        // other.
        String fileName = String.format(Locale.getDefault(), "image-%d.png", System.currentTimeMillis());
        return Uri.fromFile(getCacheDir()).buildUpon().appendPath(fileName).build();
    }
}

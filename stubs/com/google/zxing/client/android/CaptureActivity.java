// Stand-in for the zxing scanner screen CaptureActivity (not served by a registry). Without a camera it reads the
// code from a picture instead: started with the Uri of an image as intent data, it decodes the QR or bar code in
// it with zxing core and finishes with RESULT_OK and the text in extra "intent_scan_result_string" (RESULT_CANCELED
// if the picture holds none). Started without one it shows an empty viewfinder; back finishes with RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    private static final String INTENT_SCAN_RESULT_STRING = "intent_scan_result_string";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = getIntent().getData();
        if (image != null) {
            String text = decode(image);
            if (text != null) {
                setResult(RESULT_OK, new Intent().putExtra(INTENT_SCAN_RESULT_STRING, text));
            }
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        int side = (int) (240 * getResources().getDisplayMetrics().density);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.GREEN);
        View finder = new View(this);
        finder.setBackground(frame);
        root.addView(finder, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        setContentView(root);
    }

    /** The text of the code in the picture, or null if it cannot be read or holds no code. */
    private String decode(Uri uri) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
                options.inSampleSize *= 2;
            }
            try (InputStream again = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(again, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}

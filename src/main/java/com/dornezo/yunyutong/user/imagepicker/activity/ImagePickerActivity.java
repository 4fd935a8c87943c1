/*
 * Lets the user pick images or videos through the system chooser and hands back local copies of
 * them. onCreate reads the ImagePickerBuilder, prepares the fixed camera file and launches the
 * chooser once. onActivityResult takes the camera branch when that file has bytes; otherwise it
 * copies each returned content URI with copy(), then finishes with the list of paths. builder and
 * cameraFile are set again in every onCreate, so they are ready when a result arrives after the
 * activity was recreated.
 */
package com.dornezo.yunyutong.user.imagepicker.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;
import com.dornezo.yunyutong.user.imagepicker.provider.ImagePickerProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * No screen of its own: hands the pick on to the system's gallery/document picker (offering the
 * camera too when asked), copies what comes back into the AlbumConfig folder and returns the file
 * paths under "selectItems".
 */
public class ImagePickerActivity extends Activity {
    public static final String EXTRA_BUILDER = "image_picker_builder";
    private static final int REQUEST_PICK = 1;

    private ImagePickerBuilder builder;
    /** The camera always writes here; a shot is renamed before it is handed back. */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        builder = (ImagePickerBuilder) getIntent().getSerializableExtra(EXTRA_BUILDER);
        cameraFile = new File(builder.albumConfig.getDir(this), builder.cameraVideo ? "camera.mp4" : "camera.jpg");
        // After recreation the chooser is already open and its result will still be delivered, so
        // it is not launched a second time.
        if (savedInstanceState != null) {
            return;
        }
        // A camera file left over from an earlier pick would otherwise have length > 0 and be
        // returned as a new shot.
        cameraFile.delete();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (builder.showImage && builder.showVideo) {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            pick.setType(builder.showVideo ? "video/*" : "image/*");
        }
        // Multiple selection is offered only when multiSelect is on and maxCount is not 1, so a
        // maxCount of 0 or below still allows it.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, builder.multiSelect && builder.maxCount != 1);
        Intent chooser = Intent.createChooser(pick, TextUtils.isEmpty(builder.title) ? null : builder.title);
        if (builder.showCamera) {
            Intent camera = new Intent(builder.cameraVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes through a FileProvider content URI, and the grant flags give
            // it write access to that one file.
            camera.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, ImagePickerProvider.getAuthority(this), cameraFile));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        startActivityForResult(chooser, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            File dir = builder.albumConfig.getDir(this);
            // One timestamp names every file of this result: a shot becomes <time>.jpg, and picked
            // items become <time>_0.png, <time>_1.mp4 and so on.
            String name = String.valueOf(System.currentTimeMillis());
            // A camera result is recognised by bytes in cameraFile, not by the returned data; a
            // file that does not exist has length 0.
            if (cameraFile.length() > 0) {
                File shot = new File(dir, name + (builder.cameraVideo ? ".mp4" : ".jpg"));
                if (cameraFile.renameTo(shot)) {
                    paths.add(shot.getPath());
                }
            } else if (data != null) {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                for (Uri uri : uris) {
                    // A maxCount of 0 or less means no limit; with maxCount 3 and five URIs, the
                    // loop stops after the third copied file.
                    if (builder.maxCount > 0 && paths.size() == builder.maxCount) {
                        break;
                    }
                    // The extension comes from the resolver's MIME type (image/jpeg gives jpg);
                    // when that yields nothing, the URI text is tried.
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
                    if (ext == null) {
                        ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    }
                    if (builder.filterGif && "gif".equalsIgnoreCase(ext)) {
                        continue;
                    }
                    // The index is the number of paths kept so far, so skipped or failed items
                    // leave no gap; a failed copy's file is deleted and its name is reused.
                    File file = new File(dir, name + "_" + paths.size() + (TextUtils.isEmpty(ext) ? "" : "." + ext));
                    if (copy(uri, file)) {
                        paths.add(file.getPath());
                    }
                }
            }
        }
        // A cancelled chooser, a failed rename or no copied item all end as RESULT_CANCELED.
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectItems", paths));
        }
        finish();
    }

    private boolean copy(Uri uri, File file) {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // An unreadable item (no stream, revoked permission) is left out of the result.
            file.delete();
            return false;
        }
    }
}

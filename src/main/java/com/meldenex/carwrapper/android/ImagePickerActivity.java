/*
 * Lets a subclass pick an image into a file it chooses, through a dialog offering the camera, the
 * photo library, bundled pro backgrounds, or removal of the current image. Each route ends with
 * the image written to that file by a background task and the decoded Bitmap handed to
 * onImagePickerResult; removal deletes the file and hands over null. The file field is shared by
 * the dialog, the permission callback and the activity results, and is saved in the instance state
 * so it survives recreation. showImagePicker must therefore run before any of the result
 * callbacks, since it is what sets the target file.
 */
package com.meldenex.carwrapper.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.meldenex.carwrapper.R;
import com.meldenex.common.api.io.Files;
import com.meldenex.common.utils.WeakAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ImagePickerActivity extends AppCompatActivity {
    private static final Logger LOG = Logger.getLogger(ImagePickerActivity.class.getName());

    /**
     * Background offers camera, library and pro backgrounds; Logo offers only the library. Both
     * can add a removal entry.
     */
    public static enum Type {
        Background,
        Logo
    }

    /**
     * The request codes only need to differ from each other; onActivityResult dispatches on them
     * and passes any other code to the superclass.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 11;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_SELECT = 2;
    private static final int REQUEST_IMAGE_PRO_BACKGROUND = 3;

    private static final String STATE_FILE = "com.meldenex.carwrapper.android.ImagePickerActivity.file";

    /**
     * Target of every write and delete. It is set by showImagePicker, cleared by deleteFile, and
     * restored in onCreate.
     */
    private File file;

    public ImagePickerActivity() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera result can arrive in a recreated activity, and REQUEST_IMAGE_CAPTURE reads
        // this field, so the path has to be restored here.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FILE)) {
            file = new File(savedInstanceState.getString(STATE_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (file != null) {
            outState.putString(STATE_FILE, file.getPath());
        }
    }

    public final void showImagePicker(File file, Type imageType) {
        this.file = file;

        // The order of the items must match the positions handled in the switch below.
        List<String> items = new ArrayList<>();
        if (imageType == Type.Background) {
            items.add(getString(R.string.camera));
            items.add(getString(R.string.photoLibrary));
            items.add(getString(R.string.proBackgrounds));
        } else if (imageType == Type.Logo) {
            items.add(getString(R.string.pickLogo));
        }
        // The removal entry is appended last, at index 3 for Background or 1 for Logo. When the
        // file does not exist the list is shorter and that index cannot be chosen.
        if (file.exists()) {
            items.add(getString(imageType == Type.Background ? R.string.removeBackground : R.string.removeLogo));
        }
        new AlertDialog.Builder(this)
                .setItems(items.toArray(new String[items.size()]), (dialogInterface, pos) -> {
                    if (imageType == Type.Background) {
                        switch (pos) {
                            case 0:
                                // Launches the camera at once if permission is held; otherwise it
                                // first asks for permission, and the capture starts from
                                // onRequestPermissionsResult.
                                checkCameraPermissions();
                                break;

                            case 1:
                                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_IMAGE_SELECT);
                                break;

                            case 2:
                                startActivityForResult(new Intent(this, ProBackgroundActivity.class), REQUEST_IMAGE_PRO_BACKGROUND);
                                break;

                            case 3:
                                deleteFile();
                                break;
                        }
                    } else if (imageType == Type.Logo) {
                        switch (pos) {
                            case 0:
                                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_IMAGE_SELECT);
                                break;

                            case 1:
                                deleteFile();
                                break;
                        }
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                // The camera app wrote straight into the file through EXTRA_OUTPUT, so the file
                // only has to be decoded.
                if (resultCode == RESULT_OK && file != null) {
                    applyImageFromFile(file);
                }
                break;

            case REQUEST_IMAGE_SELECT:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    applyImageFromUri(data.getData());
                }
                break;

            case REQUEST_IMAGE_PRO_BACKGROUND:
                // -1 is the default for a missing extra, and a result without a resource id is
                // ignored.
                if (resultCode == RESULT_OK && data != null && data.getIntExtra(ProBackgroundActivity.EXTRA_PRO_BACKGROUND_RESOURCE_ID, -1) != -1) {
                    applyImageFromResource(data.getIntExtra(ProBackgroundActivity.EXTRA_PRO_BACKGROUND_RESOURCE_ID, -1));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, checkCameraPermissions runs again and now starts the capture. A denial or an
        // empty result array does nothing.
        if (requestCode == REQUEST_PERMISSION_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkCameraPermissions();
        }
    }

    /**
     * Decodes the file without copying anything, so a subclass can also call it to show an image
     * already stored.
     */
    public final void applyImageFromFile(File file) {
        (new LoadBitmapAsyncTask(this, file)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The current value of file is passed to the task as the copy target when it is created.
     */
    private void applyImageFromUri(Uri uri) {
        (new CopyUriAsyncTask(this, uri, file)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void applyImageFromResource(int resourceId) {
        (new CopyResourceAsyncTask(this, resourceId, file)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A failed delete is only logged. The field is cleared and the subclass gets null either way,
     * which signals removal.
     */
    private void deleteFile() {
        if (file != null) {
            if (!file.delete()) {
                LOG.warning("Can't delete file " + file);
            }
        }

        file = null;
        onImagePickerResult(null);
    }

    private void checkCameraPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The file is exposed as a content URI from the FileProvider with authority
            // "<package>.FileProvider", so the camera app can write into it.
            startActivityForResult(
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(
                                    MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(
                                            this,
                                            getApplicationContext().getPackageName() + ".FileProvider",
                                            file
                                    )
                            )
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    REQUEST_IMAGE_CAPTURE
            );
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA);
    }

    /**
     * Receives null only from deleteFile. The background tasks skip this call when decoding fails
     * or the activity is gone.
     */
    public abstract void onImagePickerResult(Bitmap bitmap);


    /**
     * Decodes the target file. An OutOfMemoryError becomes a null result, and onPostExecute then
     * delivers nothing.
     */
    private static class LoadBitmapAsyncTask extends WeakAsyncTask<ImagePickerActivity, Void, Void, Bitmap> {

        private final File file;

        public LoadBitmapAsyncTask(@NonNull ImagePickerActivity ref, @NonNull File file) {
            super(ref);
            this.file = file;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                return BitmapFactory.decodeFile(file.getPath());
            } catch (OutOfMemoryError e) {
                LOG.log(Level.SEVERE, "Error while decoding InputStream to Bitmap", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // getRef can yield null, as the checks here show, so the result is dropped once the
            // activity is gone.
            ImagePickerActivity ref = getRef();
            if (result != null && ref != null) {
                ref.onImagePickerResult(result);
            }
        }
    }

    private static class CopyUriAsyncTask extends WeakAsyncTask<ImagePickerActivity, Void, Void, Bitmap> {

        private final Uri fromUri;
        private final File toFile;

        public CopyUriAsyncTask(@NonNull ImagePickerActivity ref, @NonNull Uri fromUri, @NonNull File toFile) {
            super(ref);
            this.fromUri = fromUri;
            this.toFile = toFile;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The activity itself provides the ContentResolver. Without it the task ends with null
            // before opening anything.
            Context context = getRef();
            if (context == null) {
                return null;
            }

            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(fromUri);
                // The picked image is copied into the target file first, then decoded from that
                // copy, so the file and the delivered Bitmap match.
                Files.copy(inputStream, toFile, null);
                return BitmapFactory.decodeFile(toFile.getPath());
            } catch (OutOfMemoryError e) {
                LOG.log(Level.SEVERE, "Error while decoding InputStream to Bitmap", e);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cannot open InputStream from Uri", e);
            } finally {
                // Runs on every path, including the error catches, so the stream from the resolver
                // is always closed once opened.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Can't close stream", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImagePickerActivity ref = getRef();
            if (result != null && ref != null) {
                ref.onImagePickerResult(result);
            }
        }
    }

    private static class CopyResourceAsyncTask extends WeakAsyncTask<ImagePickerActivity, Void, Void, Bitmap> {

        private final int resId;
        private final File file;

        public CopyResourceAsyncTask(@NonNull ImagePickerActivity ref, @DrawableRes int resId, @NonNull File toFile) {
            super(ref);
            this.resId = resId;
            this.file = toFile;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Context context = getRef();
            if (context == null) {
                return null;
            }

            OutputStream outputStream = null;
            try {
                // The bundled drawable is decoded and then saved as the target file, so later
                // reads find the chosen background there.
                Bitmap result = BitmapFactory.decodeResource(context.getResources(), resId);
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value 80 is ignored by compress.
                result.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                return result;
            } catch (OutOfMemoryError e) {
                LOG.log(Level.SEVERE, "Error while compress Bitmap to file", e);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cannot open FileOutputStream from file", e);
            } finally {
                // The output stream is closed on success and after either caught error. A failed
                // close is only logged, and a Bitmap already returned is still delivered.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Can't close stream", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImagePickerActivity ref = getRef();
            if (result != null && ref != null) {
                ref.onImagePickerResult(result);
            }
        }
    }

}

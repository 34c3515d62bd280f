package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes image files as the DisplayOptions say. An image that had to be scaled down is also
 * kept on disk, in the options' format, and later loads of the unchanged file read that copy.
 * BitmapCache calls decode on its loading thread.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final File diskCacheDir;
    /**
     * volatile: may be set from any thread while decode reads it on the loading thread.
     */
    private volatile DisplayOptions displayOptions = new DisplayOptions.Builder().build();

    private ImageLoader(Context context) {
        // Downscaled copies live in the app's cache dir, which the system may clear.
        diskCacheDir = new File(context.getCacheDir(), "images");
    }

    /**
     * Creates the loader on the first call; later calls return the same one.
     */
    public static synchronized ImageLoader init(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an activity.
            instance = new ImageLoader(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns null until init has been called.
     */
    public static synchronized ImageLoader getInstance() {
        return instance;
    }

    public void setDisplayOptions(DisplayOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    public void clearMemoryCache() {
        MemoryCache.clear();
    }

    public void clearDiskCache() {
        // listFiles gives null when the directory is missing; nothing to delete then.
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Decodes the file uri into a bitmap no longer than maxSize on either side. options is filled
     * in as BitmapFactory does, so outWidth and outHeight tell the decoded size.
     */
    Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // Read once, so a concurrent setDisplayOptions cannot mix two option sets in one decode.
        DisplayOptions display = displayOptions;
        File source = new File(uri.getPath());
        // The file's time is part of the name, so a replaced file is not answered from the copy.
        File copy = new File(diskCacheDir,
                source.getPath().replace(File.separatorChar, '_') + "_" + source.lastModified());

        options.inPreferredConfig = display.getConfig();

        // The copy is already downscaled; one that fails to decode falls through to the source.
        if (copy.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(copy.getPath(), options);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // First pass fills only outWidth and outHeight, without pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        if (display.getMaxSize() > 0) {
            // options is passed so the sample size for the second pass is set on it.
            BitmapUtil.computeSampleSize(display.getMaxSize(), display.getMaxSize(),
                    options.outHeight, options.outWidth, options);
        }
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }

        // Only scaled-down images get a copy; full-size ones are read from the source each time.
        if (options.inSampleSize > 1) {
            writeCopy(bitmap, copy, display.getFormat());
        }

        return bitmap;
    }

    /**
     * Writes to a temporary file first, so a half-written copy is never read.
     */
    private void writeCopy(Bitmap bitmap, File copy, Bitmap.CompressFormat format) {
        // The directory may not exist yet, or may have been cleared.
        diskCacheDir.mkdirs();
        File temp = new File(diskCacheDir, copy.getName() + ".tmp");

        try (FileOutputStream out = new FileOutputStream(temp)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Logger.verboseCaught(e);
            temp.delete();
            return;
        }

        // The rename puts the finished copy under its name in one step; if it fails the next load
        // decodes the source again.
        if (!temp.renameTo(copy)) {
            temp.delete();
        }
    }
}

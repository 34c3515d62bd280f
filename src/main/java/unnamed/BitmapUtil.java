/*
 * Helpers for bitmap loading: one sizes an in-memory cache from the device's memory class, and the
 * other sets a power-free integer down-sampling factor on decode options.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;

final class BitmapUtil
{

    static int getMemoryCacheSize(Context context)
    {
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = false;
        // The value -1 marks that no large-heap class was read.
        int memoryClass = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            if (largeHeap)
                memoryClass = activityManager.getLargeMemoryClass() * 1024;
        }
        if (memoryClass == -1 || !largeHeap
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            memoryClass = activityManager.getMemoryClass() * 1024;
        // A fifth of the heap in KB; a 64 MB class gives 65536 / 5 = 13107.
        return memoryClass / 5;
    }

    static void computeSampleSize(int reqHeight, int reqWidth, int height, int width,
            BitmapFactory.Options options)
    {
        options.inSampleSize = 1;
        // A zero request means that dimension is unconstrained. For example, width 1000, reqWidth
        // 300 and reqHeight 0 give round(3.33 + 0.5) = 4.
        if (width > reqWidth || height > reqHeight)
            if (reqWidth == 0)
                options.inSampleSize = Math.round((float) height / (float) reqHeight + 0.5f);
            else if (reqHeight == 0)
                options.inSampleSize = Math.round((float) width / (float) reqWidth + 0.5f);
            else
                options.inSampleSize = Math.max(
                        Math.round((float) width / (float) reqWidth + 0.5f),
                        Math.round((float) height / (float) reqHeight + 0.5f));
        // Cleared so the next decode with these options produces pixels rather than only bounds.
        options.inJustDecodeBounds = false;
    }
}

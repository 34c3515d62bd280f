/*
 * Immutable set of decoding settings built through Builder: its setters chain, and build copies
 * the builder's current values into a new instance, so later setter calls leave options already
 * built unchanged. ImageLoader reads the config, size and format through the package-private
 * getters.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Process;

/**
 * How ImageLoader decodes images: the bitmap config, the longest side allowed (0 for no limit),
 * the format of the downscaled copies on disk and the priority of the loading thread.
 */
public class DisplayOptions {

    /**
     * Each constant carries the android.os.Process thread priority to apply; LOW is the background
     * level, which gets less CPU time than NORMAL's default level.
     */
    public enum Priority {
        LOW(Process.THREAD_PRIORITY_BACKGROUND),
        NORMAL(Process.THREAD_PRIORITY_DEFAULT);

        final int threadPriority;

        Priority(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    private final Bitmap.CompressFormat format;
    private final Priority priority;
    private final Bitmap.Config config;
    private final int maxSize;

    private DisplayOptions(Builder builder) {
        format = builder.format;
        priority = builder.priority;
        config = builder.config;
        maxSize = builder.maxSize;
    }

    Bitmap.CompressFormat getFormat() {
        return format;
    }

    Priority getPriority() {
        return priority;
    }

    Bitmap.Config getConfig() {
        return config;
    }

    int getMaxSize() {
        return maxSize;
    }

    public static class Builder {

        /**
         * Defaults when a setter is not called: JPEG copies, normal priority and 32-bit ARGB_8888
         * pixels.
         */
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private Priority priority = Priority.NORMAL;
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;
        /**
         * Stays 0 unless set; ImageLoader scales down only when the value is positive, so a
         * negative value also means no limit.
         */
        private int maxSize;

        public Builder setFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setConfig(Bitmap.Config config) {
            this.config = config;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}

/*
 * Builds a media playback notification from a session's current metadata. Tapping it opens
 * ReaderActivity_ with a launcher-style intent, and dismissing it sends a stop media-button event.
 * Title, subtitle and large icon come from the metadata's description when there is one. The
 * builder is returned unfinished, so the caller completes and posts it.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import androidx.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valnomex.whitelabel.reader.ReaderActivity_;

public class NotificationHelper {

    public static NotificationCompat.Builder buildNotification(final Context context, MediaSessionCompat session) {
        // Can be null before the session has metadata; the notification then has no title or text.
        final MediaMetadataCompat metadata = session.getController().getMetadata();
        NotificationCompat.Builder builder;

        // ACTION_MAIN with CATEGORY_LAUNCHER gives the same shape of intent the launcher would
        // send.
        Intent intent = new Intent(context, ReaderActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0, so an existing matching PendingIntent is reused; from Android 6 on it is
        // immutable, as Android 12 requires a mutability flag.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder = new NotificationCompat.Builder(context);
        // Dismissing the notification sends a stop media button event
        builder.setContentIntent(pendingIntent)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (metadata != null) {
            final MediaDescriptionCompat description = metadata == null ? null : metadata.getDescription();
            if (description != null) {
                builder.setContentTitle(description.getTitle())
                        .setContentText(description.getSubtitle())
                        .setLargeIcon(description.getIconBitmap());
            }
        }
        return builder;
    }

}

/*
 * A singleton linking an activity to BackgroundAudioService through MediaBrowserCompat, and
 * passing controller callbacks on to registered PlaybackListeners. initialize builds the browser
 * and the controller callback once. connect starts the connection, and on connection a
 * MediaControllerCompat is attached to the activity. Each transport method looks that controller
 * up from the activity again, so calls made before connection or after a suspension do nothing.
 * release clears listeners, stops playback, disconnects and lets initialize run again.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import androidx.core.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.ReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackManager {

    public interface PlaybackListener {
        void onConnected();
        void onConnectionSuspended();
        void onMetadataChanged(MediaMetadataCompat metadataCompat);
        void onPlaybackStateChanged(final PlaybackStateCompat stateCompat);
    }

    private MediaBrowserCompat mediaBrowser;
    /**
     * Created on first addListener, and set back to null by release. Each notifying loop checks
     * for null first.
     */
    private List<PlaybackListener> listeners;
    private static MediaPlaybackManager instance = null;
    /**
     * Set by initialize, not by the connection itself; it only prevents building a second browser.
     */
    private boolean connected = false;
    /**
     * Built in initialize, and first used in onConnected. That runs only after connect(), so the
     * field is set by then.
     */
    private MediaControllerCompat.Callback controllerCallback;

    private MediaPlaybackManager() {
    }

    public static MediaPlaybackManager getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackManager();
        }
        return instance;
    }

    /**
     * Duplicates are skipped using equals, so each listener is told about an event once.
     */
    public void addListener(final PlaybackListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners go first, so callbacks caused by the stop below reach no listener. Nulling the
     * browser and resetting connected lets a later initialize build a fresh browser.
     */
    public void release(final Activity activity) {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        stopAndDisconnect(activity);

        if (mediaBrowser != null) {
            mediaBrowser = null;
        }
        connected = false;
    }

    /**
     * The transport controls are only checked for presence. The seek itself goes out as the custom
     * session command "seek", with the absolute position in milliseconds under "value"; the
     * service answers through resultReceiver.
     */
    public void seekTo(final Activity activity, final int milliseconds, final ResultReceiver resultReceiver) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                final Bundle params = new Bundle();
                params.putInt("value", milliseconds);
                controllerCompat.sendCommand("seek", params, resultReceiver);
            }
        }
    }

    /**
     * The chapter name, issue title and thumbnail path travel as extras. The path is added only if
     * the file exists on disk. prepareFromUri asks the session to prepare the uri; whether
     * playback then starts is up to the service.
     */
    public void playUri(final Activity activity, final String uri, final Issue issue, final String chapterName) {
        if (activity != null && !TextUtils.isEmpty(uri)) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                Bundle bundle = new Bundle();
                bundle.putString("description", chapterName);
                if (issue != null) {
                    bundle.putString("title", issue.getName());
                    final String bitmapPath = issue.createSquaredThumbnail(activity);
                    if (!TextUtils.isEmpty(bitmapPath) && new File(bitmapPath).exists()) {
                        bundle.putString("bitmap_path", bitmapPath);
                    }
                }
                controls.prepareFromUri(Uri.parse(uri), bundle);
            }
        }
    }

    /**
     * Repeated calls return at once until release resets connected.
     */
    public void initialize(final ReaderActivity activity) {
        if (connected) {
            return;
        }

        mediaBrowser = new MediaBrowserCompat(activity,
                new ComponentName(activity, BackgroundAudioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        super.onConnected();

                        try {
                            // The controller is built from the session token the service handed
                            // back over the connection.
                            MediaControllerCompat compat = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                            // The previous connection's controller lets go of the callback first, so
                            // each event reaches the listeners once.
                            MediaControllerCompat previous = MediaControllerCompat.getMediaController(activity);
                            if (previous != null) previous.unregisterCallback(controllerCallback);
                            compat.registerCallback(controllerCallback);
                            // Attaching the controller to the activity is what lets play, pause,
                            // seek and stop find it through getMediaController.
                            MediaControllerCompat.setMediaController(activity, compat);
                            if (listeners != null) {
                                for (PlaybackListener listener : listeners) {
                                    listener.onConnected();
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConnectionSuspended() {
                        super.onConnectionSuspended();

                        // Removing the controller turns every transport call into a no-op until
                        // the next onConnected attaches a new one.
                        MediaControllerCompat.setMediaController(activity, null);
                        if (listeners != null) {
                            for (PlaybackListener listener : listeners) {
                                listener.onConnectionSuspended();
                            }
                        }
                    }
                }, null);

        // Passes metadata and playback state changes to every listener registered at the time the
        // event arrives.
        controllerCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                super.onMetadataChanged(metadata);
                if (listeners != null) {
                    for (PlaybackListener listener : listeners) {
                        listener.onMetadataChanged(metadata);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                super.onPlaybackStateChanged(state);
                if (listeners != null) {
                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackStateChanged(state);
                    }
                }
            }
        };

        connected = true;
    }

    /**
     * Does nothing before initialize or while already connected.
     */
    public void connect() {
        if (mediaBrowser != null && !mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    /**
     * Does nothing before the first addListener or after release.
     */
    public void removeListener(final PlaybackListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Stops playback through the controller and cancels the service's notification by its id, then
     * disconnects the browser. With a null activity, only the disconnect happens.
     */
    public void stopAndDisconnect(final Activity activity) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            if (controllerCompat != null && controllerCompat.getTransportControls() != null) {
                controllerCompat.getTransportControls().stop();
            }
            NotificationManagerCompat.from(activity).cancel(BackgroundAudioService.notificationId);
        }

        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }
    }

    /**
     * Sent as the custom command "relative_seek" with a signed offset. For example, -15000 moves
     * back 15 seconds from the current position.
     */
    public void seekRelative(final Activity activity, final int deltaMs, final ResultReceiver resultReceiver) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                final Bundle params = new Bundle();
                params.putInt("value", deltaMs);
                controllerCompat.sendCommand("relative_seek", params, resultReceiver);
            }
        }
    }

    /**
     * A no-op when the activity is null or no controller is attached.
     */
    public void play(final Activity activity) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                controls.play();
            }
        }
    }

    /**
     * Same lookup as play; it only pauses, leaving the connection open.
     */
    public void pause(final Activity activity) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                controls.pause();
            }
        }
    }

    /**
     * Stops through the transport controls but, unlike stopAndDisconnect, keeps the browser
     * connected and the notification shown.
     */
    public void stop(final Activity activity) {
        if (activity != null) {
            final MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            final MediaControllerCompat.TransportControls controls = controllerCompat == null ? null : controllerCompat.getTransportControls();
            if (controls != null) {
                controls.stop();
            }
        }
    }
}

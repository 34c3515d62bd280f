/*
 * Plays audio from a single MediaPlayer in the background and exposes it through a
 * MediaSessionCompat, so controllers, hardware media keys, the notification and focus changes all
 * drive playback through one session callback. A client first prepares a URI with metadata extras,
 * then plays; onPrepared later adds the real duration to the session metadata. Playback state,
 * notification and audio focus move together: play requests focus and shows an ongoing
 * notification with Pause, pause shows a dismissible one with Play, and stop and completion cancel
 * it. Custom commands seek and poll the position, and previous/next media keys become 5-second
 * jumps. Only this app's own package gets a browse root, and it lists no items.
 */
package com.valnomex.whitelabel.managers.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import androidx.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import androidx.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.valnomex.wl.hifimusik.R;

import java.io.IOException;
import java.util.List;

import unnamed.NotificationHelper;

/**
 * The service implements the focus and player listener interfaces itself; initPlayer registers it
 * for completion, seek and prepared events.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener {

    /**
     * Both notification builders and every cancel call use this one id, so each notify replaces
     * the previous notification instead of adding another.
     */
    public static int notificationId = 8008130;

    private MediaSessionCompat mediaSession;
    /**
     * The player is created with the field, and onPrepareFromUri may replace it, so code must read
     * it through the field each time rather than keep a reference.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set only when a transient focus loss paused playing audio; cleared by an explicit pause or
     * stop and after any focus gain.
     */
    private boolean resumeOnFocusGain;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
            // The player is rewound so the next play starts from the beginning, and the
            // notification is removed as on stop.
            if (this.mediaPlayer.isPlaying()) this.mediaPlayer.pause();
            this.mediaPlayer.seekTo(0);
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // The duration is only known after preparation; the metadata is rebuilt from the
            // session's current metadata so the title, subtitle and icon written by updateMetadata
            // are kept. Any exception leaves the earlier metadata in place.
            duration = mediaPlayer.getDuration();
            mediaSession.setMetadata(
                    new MediaMetadataCompat.Builder(mediaSession.getController().getMetadata())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                        .build());
        }catch (Exception tr){}
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // On regaining focus only playback that a transient loss paused resumes, and
                    // volume is reset to full.
                    if (resumeOnFocusGain && !mediaPlayer.isPlaying()) sessionCallback.onPlay();
                    // Cleared after every gain so a later gain without a new transient loss does
                    // not restart playback.
                    resumeOnFocusGain = false;

                    mediaPlayer.setVolume(1f, 1f);
                    break;

                // Duckable losses pause rather than lowering volume; the pause is published like
                // the user's.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // The flag is set after onPause because onPause resets it to false; swapping
                    // the two would lose the resume.
                    if (mediaPlayer.isPlaying()) { sessionCallback.onPause(); resumeOnFocusGain = true; }
                    break;

                // A permanent loss pauses without setting the flag, so regaining focus later
                // leaves playback paused.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mediaPlayer.isPlaying()) sessionCallback.onPause();
                    break;
            }
        }
    }

    /**
     * Runs in onCreate and again for each replacement player in onPrepareFromUri, so any new
     * player setting belongs here to cover both paths.
     */
    private void initPlayer(){
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setVolume(1,1);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    /**
     * States other than paused and playing, such as stopped or error, are published with no
     * actions at all.
     */
    private void setPlaybackState(int state){
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        long actions = 0;
        switch(state){
            case PlaybackStateCompat.STATE_PAUSED:
                // Only play/pause and stop are advertised (stop lets the notification's delete
                // intent reach onStop); seek and skip rely on custom commands, onSeekTo and the
                // media-key handling in onStartCommand.
                actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
        }
        stateBuilder.setActions(actions);
        try {
            // The position is read here, which is why the seek paths call this with the unchanged
            // state: it republishes the new position.
            stateBuilder.setState(state, mediaPlayer.getCurrentPosition(), 1f);
        }catch (Exception e){ stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f); }

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Milliseconds; reset to 0 for each new URI until onPrepared fills it in. It is the upper
     * clamp for every seek, so before preparation a seek to 30000 becomes min(30000, 0) = 0.
     */
    private int duration;
    /**
     * Expects non-null extras. Empty title or description keys are left out, and the icon falls
     * back to the launcher icon when no bitmap path is given.
     */
    private void updateMetadata(Bundle extras){
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();

        String title = extras.getString("title");
        String subtitle = extras.getString("description");
        if(!TextUtils.isEmpty(title)) {
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if(!TextUtils.isEmpty(subtitle)) {
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        }

        String bitmapPath = extras.getString("bitmap_path", null);

        if(TextUtils.isEmpty(bitmapPath))
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        else
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeFile(bitmapPath));

        // Called from onPrepareFromUri after duration was reset, so this writes 0; onPrepared
        // replaces it.
        metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        mediaSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * The single control path: the focus listener and the noisy receiver call onPause and onPlay
     * directly, so their pauses publish the same state and notification as a user's.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);

            // Unknown commands are ignored and their ResultReceiver gets no reply.
            switch(command){
                case "reset":
                    try{
                        // After a reset the player is idle and needs a new prepare-from-URI before
                        // it can play again.
                        mediaPlayer.reset();
                        setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                    catch(Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
                    break;
                case "seek":
                    if(extras == null){} else {
                        try {
                            if (duration == -1) {} else {
                                int position = extras.getInt("value");
                                // A missing value key reads as 0 and seeks to the start. With a
                                // duration of 180000, a value of 200000 becomes 180000 and -500
                                // becomes 0. The reply with code 0 is sent only when the seek did
                                // not throw.
                                mediaPlayer.seekTo(Math.max(Math.min(position, duration), 0));
                                setPlaybackState(mediaSession.getController().getPlaybackState().getState());
                                if (cb != null) cb.send(0, null);
                            }
                        }catch (Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
                    }
                    break;
                case "relative_seek":
                    if(extras == null){} else{
                        int offset = extras.getInt("value");
                        try{
                            // Without a known duration no seek is done and no reply is sent
                            if (duration == -1) return;
                            // From position 60000 an offset of -15000 gives 45000; an offset of
                            // 200000 with a duration of 180000 gives 180000.
                            int position = Math.max(Math.min((mediaPlayer.getCurrentPosition() + offset), duration), 0);
                            mediaPlayer.seekTo(position);
                            setPlaybackState(mediaSession.getController().getPlaybackState().getState());
                        }catch (Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
                        // Outside the try, so the reply is also sent when the seek threw.
                        if (cb != null) cb.send(0, null);
                    }
                    break;

                case "poll_position":
                    if (cb != null) {
                        Bundle cbExtras = new Bundle();
                        // Replies with result code 0 and the position in milliseconds under the
                        // position key; without a ResultReceiver nothing is sent.
                        cbExtras.putInt("position", mediaPlayer.getCurrentPosition());
                        cb.send(0, cbExtras);
                    }
                    break;
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Cleared so an explicit pause is not undone by a later focus gain.
            resumeOnFocusGain = false;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            // Published even if the player was not playing, so the state and the dismissible Play
            // notification always follow a pause request.
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            showPlayNotification();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // If focus is refused nothing changes: no state, no notification, no playback.
            if(!requestAudioFocus()) {  return;  }

            // The session is made active so it can receive media buttons and appear to
            // controllers.
            mediaSession.setActive(true);
            setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            showPauseNotification();
            mediaPlayer.start();
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
            try{
                if (duration == -1) {} else {
                    // The long is clamped into 0..duration before the cast, so the value fits an
                    // int.
                    position = Math.max(Math.min(position, duration), 0);
                    mediaPlayer.seekTo((int) position);
                    setPlaybackState(mediaSession.getController().getPlaybackState().getState());
                }
            }catch (Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
        }

        @Override
        public void onStop() {
            super.onStop();
            resumeOnFocusGain = false;
            // Only a playing player is rewound; a paused one keeps its position.
            if (mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }
            setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);
            // setDataSource needs an idle player, so reset comes first.
            mediaPlayer.reset();
            duration = 0;
            try {
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                }catch(IllegalStateException st){
                    // The failing player is released and a new one, configured by initPlayer,
                    // takes the retry.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    initPlayer();
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                }

                // Metadata is written before prepareAsync because onPrepared builds on whatever
                // metadata the session holds.
                updateMetadata(extras);
                // Returns at once; onPrepared runs when the player is ready.
                mediaPlayer.prepareAsync();

            }catch(IOException | IllegalArgumentException |SecurityException | IllegalStateException  ex) {
                ex.printStackTrace();
                // ERROR publishes no actions, since setPlaybackState only adds actions for paused
                // and playing.
                setPlaybackState(PlaybackStateCompat.STATE_ERROR);
            }
        }
    };

    private void initMediaSession(){
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), BackgroundAudioService.class.getSimpleName(), mediaButtonReceiver, null);
        // Transport controls, media buttons and custom commands from controllers all reach
        // sessionCallback.
        mediaSession.setCallback(sessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Routes hardware media buttons through MediaButtonReceiver, which forwards them to
        // onStartCommand. From Android 12 on a mutability flag is required; mutable, so the system
        // can fill in the key event.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);
        // Lets MediaBrowser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Pauses through the session callback when the audio output becomes noisy, for example when
     * headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mediaPlayer == null) {}
            else if(mediaPlayer.isPlaying())
                sessionCallback.onPause();
        }
    };

    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered once in onCreate and unregistered in onDestroy; the two calls must stay
        // paired.
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * The notification is ongoing while playing. Back and Forward send skip-previous and skip-next
     * media button intents, which onStartCommand turns into 5-second jumps; Pause sends
     * play/pause, which MediaButtonReceiver.handleIntent passes to the session callback. Nothing
     * is shown if the builder comes back null.
     */
    private void showPauseNotification(){
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, mediaSession);
        if(builder == null) return;
        builder.addAction(new NotificationCompat.Action(R.drawable.player_pause_button, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(R.drawable.player_back_5_button, "Back", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        builder.addAction(R.drawable.player_skip_5_button, "Forward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0 /* #1: pause button */ ).setShowCancelButton(true).setMediaSession(mediaSession.getSessionToken()));
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setOngoing(true);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    /**
     * Same layout as showPauseNotification, but with Play in slot 0 and not ongoing, so the user
     * can dismiss it while paused.
     */
    private void showPlayNotification(){
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, mediaSession);
        if(builder == null) return;
        builder.addAction(new NotificationCompat.Action(R.drawable.player_play_button, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(R.drawable.player_back_5_button, "Back", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        builder.addAction(R.drawable.player_skip_5_button, "Forward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0 /* #1: play button */ ).setShowCancelButton(true).setMediaSession(mediaSession.getSessionToken()));
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setOngoing(false);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player is configured before the session exists, because the session callback acts on
        // the player.
        initPlayer();
        initMediaSession();
        registerNoisyReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        mediaPlayer.release();
        unregisterReceiver(noisyReceiver);
        mediaSession.release();
        NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
    }

    /**
     * Only an immediate grant counts as success; any other result makes onPlay do nothing.
     */
    private boolean requestAudioFocus(){
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle bundle) {
        // Clients from other packages get null, which refuses their connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A null result means the browse root has no children.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if(mediaPlayer  == null) { return super.onStartCommand(startIntent,  flags, startId);}
        // Only media-button intents that carry a key event are handled here; everything else goes
        // straight to the default handling.
        if(startIntent  == null || !Intent.ACTION_MEDIA_BUTTON.equals(startIntent.getAction())) { return super.onStartCommand(startIntent,  flags, startId); }
        if(!startIntent.hasExtra(Intent.EXTRA_KEY_EVENT)) {return super.onStartCommand(startIntent, flags, startId);}

        KeyEvent keyEvent = startIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if(keyEvent == null) {}
        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS ) {
            try {
                if (duration == -1) {} else {
                    // From position 3000 this gives max(-2000, 0) = 0, so the jump never goes
                    // before the start.
                    int position = Math.max(mediaPlayer.getCurrentPosition() - 5000, 0);
                    mediaPlayer.seekTo(position);
                    setPlaybackState(mediaSession.getController().getPlaybackState().getState());
                }
            }catch (Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
        }
        else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT ) {
            try {
                if (duration == -1) {} else {
                    // From position 178000 with a duration of 180000 this gives 180000. Before
                    // preparation the duration is 0, so the jump lands on 0.
                    int position = Math.min(mediaPlayer.getCurrentPosition() + 5000, duration);
                    mediaPlayer.seekTo(position);
                    setPlaybackState(mediaSession.getController().getPlaybackState().getState());
                }
            }catch (Exception tr){ Log.w(BackgroundAudioService.class.getSimpleName(), tr.toString()); }
        }
        else{
            // Other keys, such as play/pause, are dispatched to the session callback.
            MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            return super.onStartCommand(startIntent, flags, startId);
        }

    return super.onStartCommand(startIntent, flags, startId);
    }

}

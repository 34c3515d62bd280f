/*
 * Runs the reader and BackgroundAudioService together in one Robolectric process. Setup registers
 * the audio file's length with ShadowMediaPlayer, creates the service, rewires its media session
 * through routeSession, and makes bindService hand out the service's browser binder. Each test
 * caches issue m1 with its hotspots and articles, starts ReaderActivity_, and opens a hotspot. It
 * then drives the article pager, sharing, the session's playback states, the notification's
 * actions, audio focus, or the gallery. Results are read back through the reader's
 * MediaControllerCompat, ShadowMediaPlayer and the shadow NotificationManager. Anything thrown by
 * result callbacks run on a separate thread is kept in binderFault.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.wl.hifimusik.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Text articles opened from their hotspots in the reader, their audio through the media session
 * and its notification, and article galleries.
 */
public class ArticlesTest extends ReaderTestCase {

    /**
     * The created service instance. Tests call onStartCommand and onDestroy on it directly, since
     * nothing else starts or stops it.
     */
    private BackgroundAudioService service;
    /**
     * The service's own compat session, read by reflection. Its framework MediaSession is rewired
     * in setup, and its controller receives metadata in routeSession.
     */
    private MediaSessionCompat session;
    /**
     * Kept so closeReader can take the reader through pause, stop and destroy. It stays null until
     * startReader runs.
     */
    private ActivityController<ReaderActivity_> readerController;
    private ReaderActivity reader;
    /**
     * Holds what a result callback throws on the separate binder thread, since such a throw would
     * not fail the test on its own. The playback test asserts it stays null.
     */
    private final AtomicReference<Throwable> binderFault = new AtomicReference<>();

    /**
     * The host's part: the audio file's length for Robolectric's media player, the running audio
     * service that the media browser binds to, and the system's media session service (see
     * {@link #routeSession}).
     */
    @Before
    public void startAudioHost() throws Exception {
        // Registers a 60000 ms duration for the file's URL. openAndPlay waits for "01:00", which
        // is this length formatted as minutes and seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(baseUrl() + "files/audio.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        service = Robolectric.buildService(BackgroundAudioService.class).create().get();
        // The private session is read before any controller is built, so routeSession can replace
        // its binders first.
        session = ReflectionHelpers.getField(service, "mediaSession");
        routeSession((MediaSession) session.getMediaSession());
        // Binding the service's component now returns the binder the service gives for the media
        // browser interface. This is how the reader's browser connects to this same instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BackgroundAudioService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /** The user leaves the reader, which lets go of the audio session. */
    @After
    public void closeReader() {
        // The controller is null when a test never started the reader, as in the
        // player-replacement test.
        if (readerController != null) readerController.pause().stop().destroy();
    }

    /** Opens the first article and plays its audio once the file is prepared. */
    private View openAndPlay() throws Exception {
        View player = openArticle(cacheIssue(), "h1");
        // "01:00" is the length registered in startAudioHost. Play is clicked only after that
        // label appears.
        waitFor(() -> "01:00".equals(text(player, R.id.textview_max_time)));
        player.findViewById(R.id.player_play_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        return player;
    }

    @Test
    public void anArticleOpensFromItsHotspotAndShowsItsText() throws Exception {
        View player = openArticle(cacheIssue(), "h1");

        assertEquals("Turntable test", text(player, R.id.title));
        String html = shadowOf(shownPage(player)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("\"title\":\"Turntable test\""));
        assertTrue(html, html.contains("belt drive\\u003c/b\\u003e against direct drive"));
    }

    @Test
    public void swipingShowsTheNextArticle() throws Exception {
        // m2's articles are added after m1's, so the pager has a following page to swipe to.
        View player = openArticle(cacheIssue("m2"), "h1");
        ViewPager pager = player.findViewById(R.id.article_pages);

        swipeLeft(pager);
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("Streaming players", text(player, R.id.title));
        String html = shadowOf(shownPage(player)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Four streaming players compared"));
    }

    @Test
    public void sharingAnArticleSendsItsIssueLink() throws Exception {
        View player = openArticle(cacheIssue(), "h1");

        player.findViewById(R.id.share_button).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.example.com/share/m1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAudioPlaysPausesSeeksAndStopsThroughTheSession() throws Exception {
        View player = openArticle(cacheIssue(), "h1");
        // The service's current player is read by reflection so its shadow state can be checked
        // against the session state.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
        // The length comes from the prepared file and enables the player's controls.
        waitFor(() -> "01:00".equals(text(player, R.id.textview_max_time)));
        player.findViewById(R.id.tts_button).performClick();

        player.findViewById(R.id.player_play_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_pause_button).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.player_play_button).getVisibility());
        // The position the session answers while playing reaches the time view.
        waitFor(() -> "00:02".equals(text(player, R.id.textview_current_time)));

        player.findViewById(R.id.player_pause_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_play_button).getVisibility());

        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // A tap at half the bar's width seeks to roughly the middle of the 60 s file. The bounds
        // of 10 and 50 leave room for the bar's padding.
        tap(seekBar, seekBar.getWidth() / 2f);
        // Progress counts seconds, as the later check of seconds * 1000 against the player's
        // position in milliseconds shows.
        int seconds = seekBar.getProgress();
        assertTrue(seconds > 10 && seconds < 50);
        // %02d pads the seconds, so a progress of 30 must show as "00:30".
        waitFor(() -> String.format("00:%02d", seconds).equals(text(player, R.id.textview_current_time)));
        assertEquals(seconds * 1000, mediaPlayer.getCurrentPosition());

        player.findViewById(R.id.player_stop_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        // Stopping removes the service's notification entirely.
        assertNull(shadowOf(notifications()).getNotification(BackgroundAudioService.notificationId));
        // No result callback threw on the binder thread during any of the session commands above.
        assertNull(binderFault.get());
    }

    @Test
    public void theNotificationsActionsControlThePlayback() throws Exception {
        View player = openAndPlay();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");

        // The notification is read while playing, and its actions are in the order Pause, Back,
        // Forward.
        Notification playing = notification();
        assertEquals(Arrays.asList("Pause", "Back", "Forward"), titles(playing));
        assertEquals(ReaderActivity_.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending actions[2], Forward, moves the position to at least 5000 ms.
        send(playing.actions[2].actionIntent);
        assertTrue(mediaPlayer.getCurrentPosition() >= 5000);
        // Sending actions[1], Back, then brings the position below 5000 ms again.
        send(playing.actions[1].actionIntent);
        assertTrue(mediaPlayer.getCurrentPosition() < 5000);

        send(playing.actions[0].actionIntent);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        Notification paused = notification();
        assertEquals(Arrays.asList("Play", "Back", "Forward"), titles(paused));
        // While paused, the notification no longer carries FLAG_ONGOING_EVENT, which is what lets
        // it be swiped away.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        // Swiped away.
        send(paused.deleteIntent);
        // The delete intent stops the playback and removes the notification.
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertNull(shadowOf(notifications()).getNotification(BackgroundAudioService.notificationId));
    }

    @Test
    public void aPlayerThatFailsOnTheFileIsReplacedByANewOne() throws Exception {
        MediaPlayer failing = ReflectionHelpers.getField(service, "mediaPlayer");
        // EMULATE makes the shadow respond to calls in an invalid state as a device player would.
        shadowOf(failing).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        DataSource audio = DataSource.toDataSource(app(), Uri.parse(baseUrl() + "files/audio.mp3"));
        // The service's player fails on the file and acts as a real one once released; a new
        // player reads the file.
        ShadowMediaPlayer.addException(audio, new IllegalStateException("the player is in a bad state"));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> ShadowMediaPlayer.addException(audio, (RuntimeException) null));

        openAndPlay();
        // The field is read again because the service now holds a different player, and that one
        // is started.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void theAudioFollowsTheFocusAndTheUsersPauseAndEndsWithTheService() throws Exception {
        View player = openAndPlay();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
        // This is the listener the service passed with its last focus request. Calling it directly
        // plays the system's part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // A call takes the focus for a while, then gives it back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(Arrays.asList("Play", "Back", "Forward"), titles(notification()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());

        // The user's pause outlasts such a call.
        player.findViewById(R.id.player_pause_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // After the user's pause, a transient loss followed by a gain must leave the player paused
        // rather than resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> true);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Another app takes the focus.
        player.findViewById(R.id.player_play_button).performClick();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // A permanent loss pauses the player as well, and the notification switches to its Play
        // action.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        assertEquals(Arrays.asList("Play", "Back", "Forward"), titles(notification()));

        // onDestroy releases the player, and END is the shadow's state after release.
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void anArticleOfImagesOpensItsGalleryWithCaptions() throws Exception {
        Issue issue = cacheIssue();
        JSONArray articles = new JSONArray(issue.getXFormArticlesJson());
        // With its description emptied, the first article opens as an image gallery instead of the
        // text pager.
        articles.getJSONObject(0).put("description", "");
        issue.setXFormArticlesJson(articles.toString());
        reader = startReader();

        reader.openLink(hotspot(issue, "h1"));
        waitFor(() -> galleryPage() != null);
        View page = galleryPage();
        assertEquals("Winner", text(page, R.id.caption_title));
        assertEquals("The test winner.", text(page, R.id.caption_description));
        // The image view is given its image's request once it is laid out.
        com.facebook.drawee.view.SimpleDraweeView image = page.findViewById(R.id.image);
        waitFor(() -> image.getController() != null);

        // Each tap on the page toggles the caption holder between INVISIBLE and VISIBLE.
        View caption = page.findViewById(R.id.caption_holder);
        page.performClick();
        waitFor(() -> caption.getVisibility() == View.INVISIBLE);
        page.performClick();
        waitFor(() -> caption.getVisibility() == View.VISIBLE);
    }

    // ---- the issue and the reader

    /**
     * Issue m1 in the app's cache with its hotspots and articles, as its download leaves it;
     * the hotspots and articles of the other issues given are added to it.
     */
    private static Issue cacheIssue(String... more) throws InterruptedException {
        AtomicReference<ApiResponse<Issue>> reply = new AtomicReference<>();
        ApiCalls.fetchIssue(reply::set, "m1", true, true);
        // The fetched issue is merged into IssueCache, and the instance that comes back is the one
        // filled in below.
        Issue issue = IssueCache.getInstance().mergeIssue(await(reply).getResponse());
        List<Hotspot> hotspots = new ArrayList<>();
        List<XFormArticle> articles = new ArrayList<>();
        List<String> ids = new ArrayList<>(Arrays.asList(more));
        // m1 goes first, so its hotspots and articles lead the lists and the extra issues' entries
        // follow in the order given.
        ids.add(0, "m1");
        for (String id : ids) {
            AtomicReference<ApiResponse<List<Hotspot>>> hotspotReply = new AtomicReference<>();
            AtomicReference<ApiResponse<List<XFormArticle>>> articleReply = new AtomicReference<>();
            // The third callback's result is ignored; only hotspots and articles are collected.
            ApiCalls.fetchXFormAssets(hotspotReply::set, articleReply::set, result -> { }, id);
            hotspots.addAll(await(hotspotReply).getResponse());
            articles.addAll(await(articleReply).getResponse());
        }
        // Both lists are stored on the issue as JSON strings, which getXFormHotspots reads back
        // when hotspot() looks one up.
        issue.setXFormHotspotsJson(StringUtils.toJson(hotspots));
        issue.setXFormArticlesJson(StringUtils.toJson(articles));
        return issue;
    }

    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private ReaderActivity startReader() {
        // The reader is given the same id "m1" that cacheIssue merged into IssueCache.
        Intent intent = new Intent(app(), ReaderActivity_.class).putExtra("reader_issue_id_extra_key", "m1");
        readerController = Robolectric.buildActivity(ReaderActivity_.class, intent).setup();
        // Idles the main looper so work posted during setup has run before the test uses the
        // reader.
        shadowOf(Looper.getMainLooper()).idle();
        return readerController.get();
    }

    /**
     * Throws AssertionError instead of returning null, so a missing hotspot fails at once with its
     * id.
     */
    private static Hotspot hotspot(Issue issue, String id) {
        for (Hotspot hotspot : issue.getXFormHotspots()) {
            if (hotspot.getId().equals(id)) return hotspot;
        }
        throw new AssertionError("no hotspot " + id);
    }

    /** The reader's tap on the hotspot; returns the article player's view once its page is shown. */
    private View openArticle(Issue issue, String hotspotId) throws InterruptedException {
        reader = startReader();
        reader.openLink(hotspot(issue, hotspotId));
        // The wait ends once the fragment exists, has a view, and its pager's current page is a
        // WebView. The fragment is looked up again after the wait.
        waitFor(() -> {
            Fragment fragment = reader.getSupportFragmentManager().findFragmentByTag(ArticlePlayerFragment.class.getSimpleName());
            return fragment != null && fragment.getView() != null && shownPage(fragment.getView()) != null;
        });
        return reader.getSupportFragmentManager().findFragmentByTag(ArticlePlayerFragment.class.getSimpleName()).getView();
    }

    /** The WebView of the article the pager shows. */
    private static WebView shownPage(View player) {
        ViewPager pager = player.findViewById(R.id.article_pages);
        ArticlePagerAdapter adapter = (ArticlePagerAdapter) pager.getAdapter();
        // Gives null when there is no adapter yet or when the current page is not a WebView, which
        // keeps openArticle waiting.
        View page = adapter == null ? null : adapter.getFragment(pager.getCurrentItem()).getView();
        return page instanceof WebView ? (WebView) page : null;
    }

    private View galleryPage() {
        Fragment fragment = reader.getSupportFragmentManager().findFragmentByTag(ArticleGalleryBaseFragment.class.getSimpleName());
        View pager = fragment == null ? null : fragment.getView();
        // The first child of the gallery fragment's view is taken as the shown page. It is null
        // until the view has children.
        return pager instanceof ViewGroup && ((ViewGroup) pager).getChildCount() > 0 ? ((ViewGroup) pager).getChildAt(0) : null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- the user's touches

    private static void swipeLeft(View view) {
        // Worked path: the finger goes down at 90% of the width, then makes eight moves 10 ms
        // apart, each 10% further left, ending at 10%. It lifts at 90 ms, giving an 80% drag
        // across the view at half its height.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float width = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.1f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
    }

    private static void tap(View view, float x) {
        // A down and an up 50 ms apart at x, centered vertically, which the SeekBar takes as a tap
        // at that point.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- the audio session and its notification

    private int state() {
        // A missing controller and a missing state both read as STATE_NONE, so waits on a
        // particular state keep polling instead of throwing.
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(reader) == null ? null
                : MediaControllerCompat.getMediaController(reader).getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // assertNotNull makes a missing notification fail here rather than later with a
        // NullPointerException.
        Notification notification = shadowOf(notifications()).getNotification(BackgroundAudioService.notificationId);
        assertNotNull(notification);
        return notification;
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        // The titles are listed in the notification's action order, which the tests compare
        // against a fixed list.
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    /**
     * Sends the notification's intent, a media button broadcast: MediaButtonReceiver starts the
     * audio service with it, which the system delivers to the running service.
     */
    private void send(android.app.PendingIntent intent) throws Exception {
        intent.send();
        waitFor(() -> true);
        // Skips any other started-service intents until the media-button one. Intents queued ahead
        // of it are consumed along the way.
        Intent start = shadowOf(app()).getNextStartedService();
        while (start != null && !Intent.ACTION_MEDIA_BUTTON.equals(start.getAction())) start = shadowOf(app()).getNextStartedService();
        assertNotNull(start);
        // Robolectric only records the start, so the intent is handed to the already created
        // service by calling onStartCommand directly.
        service.onStartCommand(start, 0, 1);
        waitFor(() -> true);
    }

    /**
     * The system's media session service, which Robolectric stands in for with proxies that drop
     * every call: here a controller's commands reach the session's callback, and the session's
     * metadata reaches the controllers, as on a device.
     */
    private void routeSession(MediaSession session) throws Exception {
        // mCbStub is the framework session's callback binder. Controller calls are forwarded to
        // its on* methods, matched by name.
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        ISessionController controllerBinder = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, args);
                    } else if (name.equals("sendCommand")) {
                        name = "command";
                        args[3] = overBinder((ResultReceiver) args[3]);
                    } else if (name.equals("sendMediaButton")) {
                        // sendMediaButton maps to onMediaButtonFromController, whose key event is
                        // wrapped in an ACTION_MEDIA_BUTTON intent.
                        name = "mediaButtonFromController";
                        args[1] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    }
                    int count = args == null ? 0 : args.length;
                    for (Method target : callback.getClass().getMethods()) {
                        // A target matches when its name is "on" plus the call's name, ignoring
                        // case, and it takes two more parameters than the call. The caller's pid
                        // and uid are inserted after the first argument: for example, a call with
                        // four arguments a, b, c, d reaches a method taking a, pid, uid, b, c, d.
                        if (target.getName().equalsIgnoreCase("on" + name) && target.getParameterCount() == count + 2) {
                            List<Object> values = new ArrayList<>(Arrays.asList(args));
                            values.addAll(1, Arrays.asList(android.os.Process.myPid(), android.os.Process.myUid()));
                            target.invoke(callback, values.toArray());
                            // The proxy returns the default for the call's return type; void calls
                            // get null.
                            return defaultValue(method.getReturnType());
                        }
                    }
                    // Calls with no matching callback method are dropped.
                    return defaultValue(method.getReturnType());
                });
        // The session token's binder and the service controller's binder both become the proxy. So
        // controllers built from the token, such as the reader's, route the same way as the
        // service's own controller.
        ReflectionHelpers.setField(session.getSessionToken(), "mBinder", controllerBinder);
        ReflectionHelpers.setField(this.session.getController().getMediaController(), "mSessionBinder", controllerBinder);

        ISession sessionBinder = (ISession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISession.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, args);
                    } else if (method.getName().equals("setMetadata")) {
                        // setMetadata is copied to the service's controller and, once the reader
                        // has a controller, to that one as well. Each controller is then told of
                        // the change.
                        List<MediaController> controllers = new ArrayList<>();
                        controllers.add((MediaController) this.session.getController().getMediaController());
                        if (reader != null && MediaControllerCompat.getMediaController(reader) != null) {
                            controllers.add((MediaController) MediaControllerCompat.getMediaController(reader).getMediaController());
                        }
                        for (MediaController controller : controllers) {
                            shadowOf(controller).setMetadata((MediaMetadata) args[0]);
                            shadowOf(controller).executeOnMetadataChanged((MediaMetadata) args[0]);
                        }
                    }
                    // Every other session call is dropped and answered with the return type's
                    // default.
                    return defaultValue(method.getReturnType());
                });
        // Replacing mBinder makes the framework session send its own calls, such as setMetadata,
        // to this proxy.
        ReflectionHelpers.setField(session, "mBinder", sessionBinder);
    }

    /**
     * A command's result receiver as the session gets it over the binder. Its result reaches the
     * app as on a device (Robolectric's receiver runs it at once on the sender's thread): through
     * the receiver's handler where it has one, else on a binder thread, which keeps what it throws
     * in {@link #binderFault}.
     */
    private ResultReceiver overBinder(ResultReceiver receiver) {
        // A null receiver stays null, since a command without a result needs no delivery.
        return receiver == null ? null : new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Runnable result = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
                // mHandler is the receiver's handler. When there is one, the result is posted to
                // it and runs when that handler's looper runs.
                Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
                if (handler != null) {
                    handler.post(result);
                    return;
                }
                // Otherwise the result runs on a new thread named binder. join waits for it, so
                // the send returns only after the result has run. Anything thrown is kept in
                // binderFault rather than lost on that thread.
                Thread binder = new Thread(result, "binder");
                binder.setUncaughtExceptionHandler((thread, fault) -> binderFault.set(fault));
                binder.start();
                try {
                    binder.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * equals and hashCode use identity, so the proxy can be compared and kept in collections.
     * Every other Object method, toString included, returns a fixed label.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return "media session host";
        }
    }

    /**
     * Calls with a primitive return type need a boxed value, because a proxy handler returning
     * null for them throws NullPointerException. Other types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}



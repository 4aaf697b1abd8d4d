/*
 * Runs a screen's user-level jobs against the real AudioService and AudioCacheService, and fills
 * in the part of the host Robolectric leaves out. host binds both services to the screen through
 * the shadow application and records them by class name, and launch starts the screen from its
 * launcher intent. run and waitFor then keep handing every started service intent to its service
 * instance, creating one the first time a class appears, then idle the main looper and sleep so
 * background work can go on. Helpers reach rows, row menus, the info dialog and shared text.
 * stopServices destroys the screen before the services so that its receivers are gone.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of a screen tried as a user does them, and the host's part that Robolectric leaves out:
 * it binds the real AudioService and AudioCacheService to the screen and hands every started
 * service intent to its service. Each screen's Audio6008xxTest runs them.
 */
public abstract class ScreenJobs {

    /**
     * Package prefix of the app's action and extra names.
     */
    static final String PREFIX = "com.evletix.mixalbum.adellabaru.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test; its simple name prefixes the resource names res looks up.
     */
    final Class<? extends Activity> screen;
    final String[] titles;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * One instance per service class, keyed by class name; waitFor adds any class a started intent
     * names.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts every onStartCommand call so that each call gets a new start id: 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * This must equal, action included, the intent the screen binds with, or the shadow does not
     * return the service's binder. waitFor also uses both bind intents to skip bind calls.
     */
    private final Intent audioBind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    /** The rows' titles are the screen's track titles unless given. */
    ScreenJobs(Class<? extends Activity> screen, String... titles) {
        this.screen = screen;
        // An empty titles argument falls back to the screen's own track titles array.
        this.titles = titles.length > 0 ? titles : app.getResources().getStringArray(res("array", "_track_titles"));
    }

    int res(String type, String suffix) {
        // For screen Audio600842 and suffix _track_titles this looks up Audio600842_track_titles
        // of the given type; a missing name gives 0.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }

    @Before
    public void host() {
        // Every media source reports a 30000 ms duration and no preparation delay, which is why a
        // playing track shows a maximum of 30000 and 0:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Turns a source opened from a file descriptor into a key made of the descriptor and its
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
        // A device on Wi-Fi: the cache sync keeps downloaded rows only there.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache in memory
        // setupService creates each service; the binders from onBind below are what the screen
        // gets when it binds.
        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audio.onBind(audioBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
    }

    @After
    public void stopServices() {
        if (controller != null) {
            // Its receivers stay in the process-wide LocalBroadcastManager and act in later tests otherwise.
            controller.pause().stop().destroy();
        }
        // Runs after the screen's destroy above.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** Starts the screen from its launcher intent. */
    void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup takes the screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = controller.get();
        run();
    }

    /** Lets the main looper, the services started on the way and the background tasks run for a while. */
    void run() {
        // Never done, so all 20 rounds run: at least 400 ms of sleep plus the work done in
        // between.
        waitFor(() -> false, 20);
    }

    void waitFor(BooleanSupplier done, int rounds) {
        // Stops early once done is true; with 300 rounds the wait is bounded at about 6 s of
        // sleep.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Intent intent;
            // Drains every service started so far, including those started by services handled
            // earlier in this loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                    continue; // Robolectric lists the screen's bindService calls with the started services
                }
                String name = intent.getComponent().getClassName();
                Service service = services.get(name);
                // First start of a class host did not set up: the service is created once and
                // reused for every later start.
                if (service == null) {
                    service = Robolectric.setupService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name)
                            .asSubclass(Service.class));
                    services.put(name, service);
                }
                // Each call gets a fresh start id.
                service.onStartCommand(intent, 0, ++startId);
            }
            // Runs pending main-thread messages; the sleep after it lets other threads move on
            // before the next round.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being lost.
                throw new AssertionError(e);
            }
        }
    }

    View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first brings a row that may lie off screen into the layout; idling 100 ms lets
        // the layout pass run so that its holder exists.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    /** Long-presses a row and picks the entry of the given group from the row menu; false when it is not offered. */
    boolean rowMenu(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Takes the first entry of that group.
            if (item.getGroupId() == group) {
                // Dispatched the way the framework dispatches a picked context-menu item, which
                // Activity passes on to onContextItemSelected.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                run();
                return true;
            }
        }
        return false;
    }

    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the last ACTION_SEND the screen started. */
    String sharedText() {
        // Reads and removes the next started activity, so successive calls return the screen's
        // sends in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The info dialog once it shows: the text of a row, or null when the row is hidden. */
    String infoRow(int textId) {
        // Up to 200 rounds, about 4 s, until a dialog is showing with the info layout's title view
        // in it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(textId);
        assertNotNull(view);
        // A hidden row gives null, a shown one gives its text.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    @Test
    public void opensWithTitleListAndControls() {
        launch();
        assertEquals(app.getString(res("string", "_activity_title")),
                String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], String.valueOf(((TextView) row(1).findViewById(R.id.row_title)).getText()));
        assertTrue(visible(R.id.play));
        // No track has played yet, so the total time is zero.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        // 30000 comes from the media info set in host and shows as 0:30.
        assertEquals(30000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:30", text(R.id.time_total));
    }

    @Test
    public void pauseResumeAndStop() {
        launch();
        row(0).performClick();
        run();
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(visible(R.id.play));
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Row menu group 16 pauses the current track and group 15 resumes it, as the asserts after
        // each call show.
        assertTrue(rowMenu(0, 16));
        assertTrue(audio.isPaused());
        assertTrue(rowMenu(0, 15));
        assertTrue(audio.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void previousAndNext() {
        launch();
        row(0).performClick();
        run();
        tap(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void anotherListInThePlayerIsLeftAlone() {
        launch();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // A different activity name makes this a list that is not the screen's, though its tracks
        // are the same.
        builder.activityName = "other";
        Playlist other = builder.withTracks(app, res("array", "_track_files"), res("array", "_track_titles"),
                res("array", "_track_descriptions"), res("array", "_track_types")).build();
        audio.setPlaylist(other);
        // The screen's title before the tap, checked again at the end.
        String title = text(R.id.track_title);

        tap(R.id.next);
        // The screen's own list moved to its first track, while the other list stayed at -1,
        // untouched by the tap.
        Playlist shown = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(0, shown.currentIndex());
        assertEquals(-1, other.currentIndex());
        // A now-playing text about the other list must not replace the screen's track title.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "Other track"));
        run();
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeks() {
        launch();
        row(0).performClick();
        run();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would report it; 5000 ms shows as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        run();
        assertEquals(5000, audio.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void repeatButtonCyclesOffOneAll() {
        launch();
        // Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the last step shows the
        // repeat-off toast.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleIsRememberedAcrossStarts() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // The screen is closed and launched again while the audio service stays, so the checks
        // read the state the new screen restores.
        controller.pause().stop().destroy();
        launch();
        // A fresh menu, built and prepared by the new screen, shows which shuffle entry it checks.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void sharesTheCurrentTrackAndARow() {
        launch();
        row(0).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());
        // Row 2's remote file name, which is added to the title when the row is shared from its
        // menu with group 4.
        String remote = app.getResources().getStringArray(res("array", "_track_files"))[2];
        assertTrue(rowMenu(2, 4));
        assertEquals(app.getString(R.string.listening_to, titles[2] + " " + remote), sharedText());
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFile() {
        String remote = app.getResources().getStringArray(res("array", "_track_files"))[2];
        // Registers an artist for the remote file's source only, so asset row 0 has no artist row.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        launch();
        assertTrue(rowMenu(0, 6));
        assertEquals(titles[0], infoRow(R.id.title_text));
        assertNull(infoRow(R.id.artist_text));
        assertEquals(app.getResources().getStringArray(res("array", "_track_descriptions"))[0],
                infoRow(R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
        controller.pause().stop().destroy();
        launch();
        assertTrue(rowMenu(2, 6));
        assertEquals("Artist", infoRow(R.id.artist_text));
        // A remote file that is not a live stream leaves the live status row hidden.
        assertNull(infoRow(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // Serves the live stream whose status the info dialog reads.
        MediaServer server = MediaServer.start();
        try {
            launch();
            assertTrue(rowMenu(3, 6));
            String status = infoRow(R.id.shoutcast_text);
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
            // The online status must include the server's listener limit.
            assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 32)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void goToCurrentTrack() {
        RuntimeEnvironment.setQualifiers("+h240dp"); // a short screen: the list shows only some of its rows
        launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before any track has played, the menu entry only shows the no-current-track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        // Scrolling to the last row pushes row 0 out of view, so the jump below has something to
        // do.
        row(titles.length - 1);
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Clears earlier toasts so that the count below sees only what the jump shows.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Lets the scroll finish before the first visible row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndStatus() {
        launch();
        row(0).performClick();
        run();
        assertTrue(rowMenu(1, 6));
        assertEquals(titles[1], infoRow(R.id.title_text));
        // recreate makes a new activity instance, so the field has to follow it.
        controller.recreate();
        activity = controller.get();
        run();
        assertEquals(titles[1], infoRow(R.id.title_text));
        assertEquals(titles[0], text(R.id.track_title));
    }

    String rowText(int index, int id) {
        TextView view = row(index).findViewById(id);
        // A hidden cache label reads as empty, the same as no status.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid; the ringtone test switches it between
        // errored and allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    String file(int index) {
        return app.getResources().getStringArray(res("array", "_track_files"))[index];
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyAndResetClearsItsPosition() throws Exception {
        MediaServer server = MediaServer.start();
        try {
            launch();
            // Group 11 downloads row 2 and plays it; playing without streaming shows the cached
            // copy is the one in use.
            assertTrue(rowMenu(2, 11));
            waitFor(() -> audio.isPlaying(), 300);
            assertFalse(audio.isStreaming());
            assertEquals(app.getString(R.string.cache_status_downloaded), rowText(2, R.id.row_cache));
            // Playing row 0 leaves row 2 not current; a stored 5000 ms position is then set for
            // group 18 to reset to 0.
            row(0).performClick();
            run();
            cache.setProgress(file(2), 5000);
            assertTrue(rowMenu(2, 18));
            assertEquals(0, cache.getCacheItem(file(2)).progress);

            // The app goes away as Android ends it: screen and services destroyed, and the host runs the
            // save the cache service may start on its way out. The next start is a new process: host()
            // drops the maps kept in memory, so the row's state can only come from the cache file.
            stopServices();
            // With the map emptied, run hands any start made during the destroy, such as a save,
            // to a new service instance.
            services.clear();
            run();
            // host brings fresh audio and cache services and drops the cache map held in memory.
            host();
            launch();
            assertTrue(cache.isCached(file(2)));
            assertEquals(app.getString(R.string.cache_status_downloaded), rowText(2, R.id.row_cache));
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadRemoveAndCancelFromTheRowMenu() throws Exception {
        MediaServer server = MediaServer.start();
        try {
            launch();
            // Group 12 downloads without playing; group 19 then removes the copy, and group 13
            // later cancels a download under way.
            assertTrue(rowMenu(2, 12));
            waitFor(() -> cache.isCached(file(2)), 300);
            assertEquals(app.getString(R.string.cache_status_downloaded), rowText(2, R.id.row_cache));
            File copy = new File(cache.getCachePath(file(2)));
            assertTrue(copy.exists());

            assertTrue(rowMenu(2, 19));
            waitFor(() -> !copy.exists(), 300);
            assertEquals("", rowText(2, R.id.row_cache));

        } finally {
            server.stop();
        }
        // Cancelled while it runs: the server sends the first half of the file and the rest after the cancel.
        try (ServerSocket slow = new ServerSocket(MediaServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            // Bound to the same port once the media server has stopped, so the download's request
            // comes here.
            assertTrue(rowMenu(2, 12));
            try (Socket request = slow.accept()) {
                OutputStream out = request.getOutputStream();
                // A header promising 2048 bytes, then half of them, so the download is still open
                // when the cancel is picked.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 2048\r\n\r\n".getBytes());
                out.write(new byte[1024]);
                out.flush();
                assertTrue(rowMenu(2, 13));
                // The second half arrives after the cancel; closing the socket then ends the
                // transfer.
                out.write(new byte[1024]);
            }
            waitFor(() -> cache.getCacheItem(file(2)).status == CacheItem.CacheStatus.CANCELLED, 300);
            assertEquals("", rowText(2, R.id.row_cache));
            // A cancelled download leaves no file behind.
            assertFalse(new File(cache.getCachePath(file(2))).exists());
        }
    }

    @Test
    public void downloadErrorShowsOnTheRow() {
        launch();
        // No server runs in this test, so the download of row 2's remote file fails.
        assertTrue(rowMenu(2, 12));
        waitFor(() -> cache.getCacheItem(file(2)).status == CacheItem.CacheStatus.ERROR, 300);
        assertEquals(app.getString(R.string.cache_status_error), rowText(2, R.id.row_cache));
    }

    @Test
    public void cacheSyncOnStartUnpinsAGoneFileAndMarksThePlayingRow() {
        launch();
        row(0).performClick();
        run();
        // Pins a file with no cached copy; the sync on the next start clears the pin.
        cache.setPinned(file(2), true);
        // Only the screen is destroyed, so the audio service keeps playing row 0 across the
        // relaunch.
        controller.pause().stop().destroy();
        launch();
        assertFalse(cache.getCacheItem(file(2)).pinned);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem(file(0)).status);
    }

    @Test
    public void ringtoneAsksForSettingsAndStorageThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings is refused at first, so the screen has to ask for it through the system
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        assertTrue(rowMenu(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the result comes back and the screen goes on to ask for
        // storage.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The default ringtone is set in the background; this waits up to 300 rounds for it to
        // appear.
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null, 300);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForALiveRowWithoutStorageAndWithoutAPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Group 3 on the live row is answered by a toast naming the alarm sound.
        assertTrue(rowMenu(3, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, group 2 on row 0 is answered by a toast naming the notification
        // sound.
        assertTrue(rowMenu(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device without a phone is not offered group 1 at all.
        assertFalse(rowMenu(0, 1));
    }
}

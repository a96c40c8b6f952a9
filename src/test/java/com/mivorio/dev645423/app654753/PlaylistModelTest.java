/*
 * Runs each of the six screen playlist managers, one IntentService per screen, through the same
 * LOAD, EXPAND, SAVE and CANCEL sequences by invoking onHandleIntent reflectively, then checks the
 * broadcasts, the STATUS each stores in SharedPreferences named after its prefix, and the Playlist
 * held in its static slot. The other tests work on Playlist, AudioItem and PlaylistAdapter
 * directly: advancing under repeat and shuffle, matching and content equality, parcelling, and row
 * clicks. The list helper builds small in-memory playlists, while setSlot and getSlot find a
 * manager's static setter and getter by signature because their names differ between screens.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The six playlist managers through their intents and broadcasts, and the model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    private static final String PKG = "com.mivorio.dev645423.app654753";
    /**
     * Extras share one prefix across all managers, whereas actions and broadcasts carry the
     * screen's own prefix.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * Each suffix names a manager class, a prefs file, a JSON file, an asset folder and a set of
     * resource arrays.
     */
    private static final String[] SCREENS = {"180626", "180648", "180671", "180689", "180708", "180714"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachManagerLoadsExpandsSavesAndReloads() throws Exception {
        // Every screen uses its own file name and prefs name, so one screen's saved file cannot
        // answer another screen's LOAD.
        for (String screen : SCREENS) {
            String prefix = PKG + ".Audio" + screen + ".PlaylistManager";
            String filename = "Audio" + screen + "_playlist.json";
            Class<?> managerClass = Class.forName(PKG + ".Audio" + screen + "_PlaylistManager");
            // Only create() runs; onHandleIntent is invoked reflectively instead, so the worker
            // thread is never used and each step has finished before its assertions.
            IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();

            // LOAD of a missing file: NOT_LOADED with NOT_FOUND
            handle(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", filename));
            Intent sent = lastBroadcast();
            assertEquals(screen, prefix + ".broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
            assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
            // The same status is also kept in the manager's SharedPreferences under the key
            // STATUS.
            assertEquals("NOT_FOUND", storedStatus(prefix));

            // EXPAND the screen's shell from its four arrays, saving after it as the screens ask
            String path = "Audio" + screen + "/playlist_654753_645423_" + screen;
            // Built from the context with no tracks, the expander gives an empty shell that
            // carries only the path.
            Playlist.PlaylistExpander shellBuilder = new Playlist.PlaylistExpander(app);
            shellBuilder.path = path;
            Playlist shell = shellBuilder.build();
            // The shell goes into the manager's slot before EXPAND; the expanded list is then
            // expected to match it and keep its path.
            setSlot(managerClass, shell);
            // Counting broadcasts first lets the two sent by this EXPAND be taken as a sublist, in
            // order.
            int broadcastsBefore = broadcasts().size();
            // The four resource ids come from array(); SAVE_AFTER_EXPANDING is why
            // PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
            handle(manager, new Intent(prefix + ".action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                    .putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            List<Intent> after = broadcasts().subList(broadcastsBefore, broadcasts().size());
            assertEquals(screen, prefix + ".broadcast.PLAYLIST_EXPANDED", after.get(0).getAction());
            assertEquals(path, after.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", after.get(1).getAction());
            Playlist expanded = getSlot(managerClass);
            // Each screen's arrays are expected to give four tracks, the first an asset and the
            // last a live stream.
            assertEquals(4, expanded.size());
            assertTrue(expanded.matches(shell));
            assertEquals(path, expanded.assetFolder);
            assertTrue(expanded.getItem(0).isAsset());
            assertTrue(expanded.getItem(3).trackType.isLiveStream());

            // SAVE what the screen changed, then LOAD it back
            expanded.setCurrentIndex(2);
            // The changed index and repeat mode are what the reload has to bring back.
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            handle(manager, new Intent(prefix + ".action.SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
            assertEquals("SAVED", storedStatus(prefix));
            // Clearing the slot makes the following LOAD fill it from the file, not from memory.
            setSlot(managerClass, null);
            handle(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(prefix + ".broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
            // A file just written loads as FRESH.
            assertEquals("FRESH", storedStatus(prefix));
            Playlist loaded = getSlot(managerClass);
            // contentEquals also covers the current index, as matchesBySameListNotByInstance
            // shows, so index 2 must survive the round trip.
            assertTrue(loaded.contentEquals(expanded));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(path, loaded.assetFolder);
            assertEquals("Tone B", loaded.getItem(1).title);

            // a file older than the age limit is STALE
            File file = app.getFileStreamPath(filename);
            // Backdating by two days against a one-day limit makes the file too old: 2 ×
            // 86,400,000 ms exceeds MAX_AGE_MILLISECS of 86,400,000.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            handle(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(prefix + ".broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
            assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        for (String screen : SCREENS) {
            String prefix = PKG + ".Audio" + screen + ".PlaylistManager";
            Class<?> managerClass = Class.forName(PKG + ".Audio" + screen + "_PlaylistManager");
            // CANCEL is delivered through startCommand before any LOAD, so it is already recorded
            // when the next request arrives.
            IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class),
                    new Intent(prefix + ".action.CANCEL")).create().startCommand(0, 1).get();
            handle(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json"));
            // A cancelled LOAD reports ERROR and stores CANCELLED_LOADING.
            assertEquals(screen, prefix + ".broadcast.ERROR", lastBroadcast().getAction());
            assertEquals("CANCELLED_LOADING", storedStatus(prefix));

            // an expand queued behind the cancel is reported cancelled, once
            setSlot(managerClass, list("a"));
            int broadcastsBefore = broadcasts().size();
            handle(manager, new Intent(prefix + ".action.EXPAND"));
            // Exactly one new broadcast, an ERROR with CANCELLED_EXPANDING stored, so the cancel
            // stops the expand as well as the load.
            assertEquals(screen, broadcastsBefore + 1, broadcasts().size());
            assertEquals(prefix + ".broadcast.ERROR", lastBroadcast().getAction());
            assertEquals("CANCELLED_EXPANDING", storedStatus(prefix));
        }
    }

    @Test
    public void tracksAreExpandableWhenAnyIsNotAnAsset() {
        // The Audio180626 arrays are expected to include at least one track that is not an asset.
        assertTrue(Playlist.isExpandable(app, R.array.Audio180626_track_types, R.array.Audio180626_track_files));
        // Plain file names make asset items; item 0 is expected to be neither cacheable nor to
        // have a shareable URI.
        Playlist assets = list("a.wav", "b.wav");
        assertTrue(assets.getItem(0).isAsset());
        assertFalse(assets.getItem(0).isCacheable());
        assertFalse(assets.getItem(0).hasShareableUri());
    }

    @Test
    public void shuffleKeepsRowsAndPlaysEachTrackOnce() {
        Playlist playlist = list("a", "b", "c", "d", "e");
        // The current index is set before shuffle(), and the walk that follows starts from that
        // track and must reach all five exactly once.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            // Four MANUAL moves reach the other four tracks; a fifth fails because repeat is off.
            assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        // Shuffling changes only the play order; rows keep their positions, so row 2 is still "c".
        assertEquals("c", playlist.getItem(2).uri);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a track ending on the last of the shuffled order wraps to its first,
        // index 2, where shuffling started.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        assertTrue(playlist.hasSameOrder(playlist));
        // An unshuffled list with the same URIs is expected to differ in order from the shuffled
        // one.
        assertFalse(list("a", "b", "c", "d", "e").hasSameOrder(playlist));
    }

    @Test
    public void advancingFollowsRepeatAtTheEnds() {
        Playlist playlist = list("a", "b", "c");
        // A new list's first moveNext lands on index 0, so it starts before the first track.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Without repeat, movePrevious at index 0 fails and leaves the index unchanged.
        assertFalse(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // Without repeat, a track ending on the last index does not advance.
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index when a track ends, yet movePrevious still steps back from 2 to
        // 1.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, previous from 0 back to 2.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void matchesBySameListNotByInstance() {
        Playlist shown = list("a", "b");
        // A separately built list with the same id, name and URIs matches and is contentEquals, so
        // both compare the lists, not the instances.
        Playlist expanded = new Playlist.PlaylistExpander(shown.id, shown.name)
                .addTracks(new String[]{"a", "b"}, null, null, null).build();
        // A different id does not match, and matches(null) is false rather than throwing.
        Playlist other = new Playlist.PlaylistExpander("Audio180671/other", null).build();
        assertTrue(shown.matches(expanded));
        assertFalse(shown.matches(other));
        assertFalse(shown.matches(null));
        assertTrue(shown.contentEquals(expanded));
        // Moving only the current index breaks contentEquals, so the position is part of the
        // comparison.
        expanded.setCurrentIndex(1);
        assertFalse(shown.contentEquals(expanded));
        assertEquals(1, expanded.indexOf(shown.getItem(1)));
        // indexOf gives -1 for an item not in the list, and getItem past the end gives null.
        assertEquals(-1, expanded.indexOf(AudioItem.empty()));
        assertNull(expanded.getItem(2));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The track type and artist are changed after building so the test can check that those
        // fields survive the parcel.
        AudioItem item = list("http://127.0.0.1:8765/Audio180626/stream").getItem(0);
        item.trackType = AudioItem.TrackType.LIVE_STREAM;
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read has to start from position 0, where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.trackType.isLiveStream());
        assertEquals("Title 0", copy.title);
        assertEquals("Artist", copy.artist);
        // The live-stream copy is not cacheable but has a shareable URI, the opposite of the asset
        // item in tracksAreExpandableWhenAnyIsNotAnAsset.
        assertFalse(copy.isCacheable());
        assertTrue(copy.hasShareableUri());
    }

    @Test
    public void adapterRowsClickOpenMenusAndMarkTheCurrentTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        Playlist playlist = list("a", "b", "c");
        playlist.setCurrentIndex(1);
        // Row 1 is current and Paused; only that row is expected to show a state colour.
        playlist.playerState = AudioService.PlaybackState.Paused;
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onTrackClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio180626);
        list.setAdapter(adapter);
        // Measuring and laying out the RecyclerView makes it create and bind its rows; before that
        // getChildAt would find no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        row.performClick();
        row.performLongClick();
        // Both the click and the long click reach the listeners with the row's position, 1.
        assertEquals("[click 1, menu 1]", calls.toString());
        assertEquals("Title 1", ((android.widget.TextView) row.findViewById(R.id.row_title)).getText().toString());
        // The current row is expected to report 0xFFFFB300 through ScreenTestHost.stateColor, and
        // row 0 to report 0.
        assertEquals(0xFFFFB300, ScreenTestHost.stateColor(row));
        assertEquals(0, ScreenTestHost.stateColor(list.getChildAt(0)));
    }

    /**
     * Builds a list under the Audio180626/test id with titles numbered from 0, "Title 0", "Title
     * 1" and so on, passing null descriptions and track types.
     */
    private static Playlist list(String... uris) {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++)
            titles[i] = "Title " + i;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio180626/test", "test");
        return expander.addTracks(uris, titles, null, null).build();
    }

    /**
     * Looks up Audio<screen>_track_<kind> by name and asserts it exists, so a missing array fails
     * here rather than as a bad extra.
     */
    private int array(String screen, String kind) {
        int id = app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
        assertTrue(id != 0);
        return id;
    }

    /**
     * onHandleIntent is called through reflection with setAccessible, synchronously on the test
     * thread; anything it throws arrives wrapped in InvocationTargetException.
     */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private String storedStatus(String prefix) {
        // Mode 0 is MODE_PRIVATE; gives null when no status has been stored.
        return app.getSharedPreferences(prefix, 0).getString("STATUS", null);
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        // Asserts that at least one broadcast exists before taking the last.
        List<Intent> sent = broadcasts();
        assertFalse(sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    /** The manager's static playlist slot (setCurrentPlaylist, or setLoadedPlaylist in 180708). */
    private static void setSlot(Class<?> managerClass, Playlist playlist) throws Exception {
        // Takes the first declared static method whose name starts with "set" and whose only
        // parameter is a Playlist, and fails the test if there is none.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] == Playlist.class) {
                method.setAccessible(true);
                method.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError("no playlist setter in " + managerClass);
    }

    private static Playlist getSlot(Class<?> managerClass) throws Exception {
        // Takes the first declared static no-argument method returning Playlist and asserts the
        // slot is filled, so an empty slot fails here.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Playlist.class && method.getParameterTypes().length == 0) {
                method.setAccessible(true);
                Playlist playlist = (Playlist) method.invoke(null);
                assertNotNull(playlist);
                return playlist;
            }
        }
        throw new AssertionError("no playlist getter in " + managerClass);
    }
}

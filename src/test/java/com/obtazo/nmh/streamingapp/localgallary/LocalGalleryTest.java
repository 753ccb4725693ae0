/*
 * Robolectric tests of the local gallery over a fake MediaStore. MediaStoreRows is registered
 * under MediaStore's authority and keeps inserted rows in in-memory SQLite tables, one per URI
 * path, so whatever photo and song insert is what the app's MediaStore queries return. openHome
 * resets the media source and the photo display mode, registers the provider, opens the home
 * screen and marks the gallery's root node unloaded. Each test then inserts rows, opens the
 * gallery from home and waits with until for text to appear on screen. The picking tests reach the
 * action mode through private fields, then check the shared SelectionNodeManager playlist and the
 * intent that starts MediaPreviewActivity.
 */
package com.obtazo.nmh.streamingapp.localgallary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.common.DisplayModeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.service.mediahome.GridViewFragment;
import com.obtazo.nmh.streamingapp.service.mediahome.GroupTypeFragment;
import com.obtazo.nmh.streamingapp.service.mediahome.ListViewFragment;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's own media in the local gallery, from MediaStore, by Library, storage and SD card. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {

    /** MediaStore as the platform's media provider answers it: rows per volume and kind. */
    public static class MediaStoreRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, so the rows last only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            return true;
        }

        private String table(Uri uri) {
            // The table name is the URI path with "/external/" removed and each non-word character
            // replaced by "_"; for example, /external/images/media becomes images_media and
            // /external/audio/albums becomes audio_albums.
            String name = uri.getPath().replaceAll("^/external/", "").replaceAll("\\W", "_");
            // Created on first use by either query or insert, so querying a kind that nothing was
            // inserted for returns an empty cursor; the columns are untyped apart from _id and
            // cover every column the tests fill.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY, _data, title,"
                    + " datetaken, date_modified, mime_type, width, height, orientation, duration, album,"
                    + " artist, album_id, _display_name, is_music, name, album_art, video_id, image_id)");
            return name;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection, arguments and sort order pass straight to SQLite, with no
            // grouping.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id from SQLite is appended to the given URI and returned.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given, and the delete and update calls below change no rows and
            // report 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Host host = new Host();
    /**
     * Robolectric's external storage directory stands for the phone's storage; every row's file
     * path is built under it or under the card.
     */
    private final File phone = Environment.getExternalStorageDirectory();
    /**
     * Saved before any test changes it, so close can put it back.
     */
    private final String internal = LocalStorageManager.getInst().getInternalDirectory();
    private MainActivity home;

    @Before
    public void openHome() {
        LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library);
        DisplayModeManager.getInst().setDisplayMode(MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local,
                DisplayModeManager.DisplayMode.DisplayMode_Thumbnail);
        // Routes the app's content resolver calls on MediaStore URIs to MediaStoreRows for this
        // test.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        home = host.home();
        // The gallery's root node is kept for the process's life; a new process starts unloaded.
        MediaNode root = MediaNode.getRootNode("LocalGallary");
        // With isLoaded false and no children, the root is filled again from this test's rows when
        // the gallery opens.
        root.isLoaded = false;
        root.children = null;
    }

    @After
    public void close() {
        host.close();
        // Puts back the path that the storage test sets on the shared manager.
        ReflectionHelpers.setField(LocalStorageManager.getInst(), "internalStoragePath", internal);
        LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library);
    }

    private void photo(File dir, String name, int width, long taken) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, new File(dir, name).getPath());
        row.put(MediaStore.Images.Media.TITLE, name);
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.WIDTH, width);
        // Height is three quarters of width: 1920 gives 1440, and 96 gives 72.
        row.put(MediaStore.Images.Media.HEIGHT, width * 3 / 4);
        host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private void song(File dir, String name, String album, boolean music) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, new File(dir, name).getPath());
        row.put(MediaStore.Audio.Media.TITLE, name);
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        row.put(MediaStore.Audio.Media.ALBUM, album);
        // One album id per album name.
        row.put(MediaStore.Audio.Media.ALBUM_ID, album.hashCode());
        row.put(MediaStore.Audio.Media.ARTIST, "Band");
        row.put(MediaStore.Audio.Media.DURATION, 200000);
        // Stored as 1 or 0; the gallery's music leaves out rows with 0, as the first test checks.
        row.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    private void until(BooleanSupplier done) {
        // Polls up to 100 times with 100 ms of looper time each, about 10 seconds in all, and
        // fails with the screen text as the message if the condition never holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.run(100);
        }
        assertTrue(host.screen(), done.getAsBoolean());
    }

    private LocalGallaryActivity openGallery() {
        // Clicks the home screen's local entry and runs 500 ms; the cast fails if the gallery did
        // not come to the top.
        home.findViewById(R.id.local_item).performClick();
        host.run(500);
        return (LocalGallaryActivity) host.top();
    }

    private Fragment shownList(LocalGallaryActivity gallery) {
        // Only the tab whose menu is visible is the page on screen, and its last child fragment is
        // the list added most recently; null if there is no such tab or it holds no list.
        List<Fragment> tabs = gallery.getSupportFragmentManager().getFragments();
        for (Fragment tab : tabs) {
            if (tab instanceof GroupTypeFragment && tab.isMenuVisible()) {
                List<Fragment> lists = tab.getChildFragmentManager().getFragments();
                return lists.isEmpty() ? null : lists.get(lists.size() - 1);
            }
        }
        return null;
    }

    private void pickSource(LocalGallaryActivity gallery, int position) {
        Spinner sources = gallery.findViewById(R.id.spinner_device);
        // Positions follow the spinner's list; in the storage test, 1 is phone storage and 2 is
        // the SD card.
        sources.setSelection(position);
        host.run(500);
    }

    @Test
    public void theLibraryShowsPhotosAndMusicFromMediaStore() {
        photo(new File(phone, "DCIM/Camera"), "beach.jpg", 1920, 1796000000000L);
        // 96 pixels wide, which is small enough to be left out of Photos.
        photo(new File(phone, "DCIM/Camera"), "icon.png", 96, 1796000000000L);
        song(new File(phone, "Music"), "song.mp3", "First Album", true);
        song(new File(phone, "Ringtones"), "ring.ogg", "Tones", false);
        LocalGallaryActivity gallery = openGallery();
        until(() -> host.screen().contains("beach.jpg"));
        String screen = host.screen();
        assertTrue(screen, screen.contains("Photos") && screen.contains("Videos") && screen.contains("Music"));
        // Small pictures (icons) are left out.
        assertFalse(screen.contains("icon.png"));

        // Music opens on its albums; sounds that are not music are left out.
        ViewPager pager = gallery.findViewById(R.id.pager);
        // Page 2 is the Music tab, which lists albums.
        pager.setCurrentItem(2);
        until(() -> host.screen().contains("First Album"));
        assertFalse(host.screen().contains("Tones"));
    }

    @Test
    public void pickedAlbumsPlayTheirSongsWithTheAlbumArt() {
        File music = new File(phone, "Music");
        song(music, "one.mp3", "Road Songs", true);
        song(music, "two.mp3", "Road Songs", true);
        song(music, "three.mp3", "Sea Songs", true);
        ContentValues art = new ContentValues();
        // Keyed by the same hash that song uses as ALBUM_ID, so this art belongs to Road Songs;
        // Sea Songs gets no art row.
        art.put(MediaStore.Audio.Albums._ID, "Road Songs".hashCode());
        art.put(MediaStore.Audio.Albums.ALBUM_ART, "/covers/road.jpg");
        host.app.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, art);
        LocalGallaryActivity gallery = openGallery();
        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(2);
        until(() -> host.screen().contains("Sea Songs"));
        ListViewFragment albums = (ListViewFragment) shownList(gallery);
        ListView list = albums.getView().findViewById(R.id.listView);

        // A long press starts picking; select all then takes both albums, and they play as one
        // playlist of their songs, each with its album's art.
        list.setItemChecked(0, true);
        // ListView keeps its multi-choice action mode in this private field; checking an item
        // started it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Select all checks both albums, so the title reads 2.
        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertEquals(host.app.getString(R.string.number_items_selected).replace("[NUMBER]", "2"),
                ((TextView) mode.getCustomView().findViewById(R.id.title)).getText().toString());
        // Drains the started-activity queue, so the next intent read is the one the play action
        // starts.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // drops the screens started before
        }
        mode.getMenu().performIdentifierAction(R.id.action_play, 0);
        // 3 songs: two from Road Songs and one from Sea Songs; the wait gives the playlist time to
        // be built after the action returns.
        until(() -> SelectionNodeManager.getInstance().size() == 3);
        assertEquals(MediaPreviewActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        for (MediaNode song : SelectionNodeManager.getInstance().getPlaylist()) {
            assertEquals(song.mediaData.album.equals("Road Songs") ? "file:///covers/road.jpg" : null, song.mediaData.thumbnailUrl);
        }
        // Emptied so that the final size check sees only what the second play adds.
        SelectionNodeManager.getInstance().clear();
        host.top().finish();
        host.run(500);
        // Closing the preview returns to the same gallery activity.
        assertEquals(gallery, host.top());

        // The user leaves the list while its playlist is being made: nothing starts.
        list.setItemChecked(0, true);
        ActionMode again = ReflectionHelpers.getField(list, "mChoiceActionMode");
        again.getMenu().performIdentifierAction(R.id.action_select, 0);
        again.getMenu().performIdentifierAction(R.id.action_play, 0);
        // commitNow removes the album list at once, before the playlist it is building can finish.
        albums.getParentFragmentManager().beginTransaction().remove(albums).commitNow();
        host.run(1000);
        // No screen started and no songs were selected, so the unfinished playlist was dropped.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertEquals(0, SelectionNodeManager.getInstance().size());
    }

    @Test
    public void theToggleSwitchesPhotosBetweenGridAndList() {
        photo(new File(phone, "DCIM/Camera"), "beach.jpg", 1920, 1796000000000L);
        LocalGallaryActivity gallery = openGallery();
        until(() -> shownList(gallery) instanceof GridViewFragment && host.screen().contains("beach.jpg"));

        View toggle = gallery.findViewById(R.id.btnChangeDisplayMode);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        until(() -> shownList(gallery) instanceof ListViewFragment && host.screen().contains("beach.jpg"));
        assertEquals(DisplayModeManager.DisplayMode.DisplayMode_List, DisplayModeManager.getInst().getDisplayMode(
                MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local));
        toggle.performClick();
        until(() -> shownList(gallery) instanceof GridViewFragment);
    }

    @Test
    public void pickedPhotosPlayAsAPlaylist() {
        File camera = new File(phone, "DCIM/Camera");
        // Taken times fall from a to c, and the positions checked below show the grid puts them
        // newest first: position 0 is a.jpg and position 2 is c.jpg.
        photo(camera, "a.jpg", 1920, 1796000300000L);
        photo(camera, "b.jpg", 1920, 1796000200000L);
        photo(camera, "c.jpg", 1920, 1796000100000L);
        LocalGallaryActivity gallery = openGallery();
        until(() -> shownList(gallery) instanceof GridViewFragment && host.screen().contains("c.jpg"));
        GridViewFragment photos = (GridViewFragment) shownList(gallery);
        GridView grid = photos.getView().findViewById(R.id.gridView);

        // A long press starts picking with that photo; a tap adds another.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Position 2 is c.jpg; because b.jpg is skipped, the selection is positions 0 and 2.
        grid.performItemClick(null, 2, 2);
        // The grid's action mode is held by the fragment's private callback rather than by the
        // GridView.
        ActionMode mode = ReflectionHelpers.getField(ReflectionHelpers.getField(photos, "mCallback"), "currentActionMode");
        assertEquals(host.app.getString(R.string.number_items_selected).replace("[NUMBER]", "2"),
                ((TextView) mode.getCustomView().findViewById(R.id.title)).getText().toString());

        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // drops the screens started before
        }
        mode.getMenu().performIdentifierAction(R.id.action_play, 0);
        // The play action starts the preview at once and passes the picked grid positions.
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new int[]{0, 2}, play.getIntArrayExtra("PositionList"));
        List<MediaNode> playlist = SelectionNodeManager.getInstance().getPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("a.jpg", playlist.get(0).mediaData.title);
        assertEquals("c.jpg", playlist.get(1).mediaData.title);
        SelectionNodeManager.getInstance().clear();
    }

    @Test
    public void phoneStorageAndTheSdCardShowTheirOwnFolders() throws Exception {
        // A phone's primary storage is emulated and not removable; Robolectric's is neither, and
        // the storage manager reads it once.
        ReflectionHelpers.setField(LocalStorageManager.getInst(), "internalStoragePath", phone.getPath());
        // A directory under the app cache acts as the card, and it is asserted to exist before it
        // is registered.
        File card = new File(host.app.getCacheDir(), "sdcard");
        assertTrue(card.mkdirs() || card.isDirectory());
        // The card is marked removable both for Environment and in the StorageManager's volume
        // list, where it is also mounted.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", card, "SD card", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // trip.jpg sits in a folder, beach.jpg at the storage root, and party.jpg on the card.
        photo(new File(phone, "DCIM"), "trip.jpg", 1920, 1796000000000L);
        photo(phone, "beach.jpg", 1920, 1796000000000L);
        photo(card, "party.jpg", 1920, 1796000000000L);
        LocalGallaryActivity gallery = openGallery();
        // The library holds every volume's pictures.
        until(() -> host.screen().contains("party.jpg"));
        assertTrue(host.screen().contains("trip.jpg") && host.screen().contains("beach.jpg"));

        // Phone storage lists its folders and files; a folder opens to its own.
        pickSource(gallery, 1);
        until(() -> host.screen().contains("beach.jpg"));
        String screen = host.screen();
        // The root shows the DCIM folder and beach.jpg; trip.jpg stays inside its folder, and
        // party.jpg is on the card.
        assertTrue(screen, screen.contains(" Phone storage") && screen.contains("DCIM"));
        assertFalse(screen.contains("trip.jpg") || screen.contains("party.jpg"));
        ListView folder = shownList(gallery).getView().findViewById(R.id.listView);
        // Position 0 is the DCIM folder, the entry expected to open onto trip.jpg.
        folder.performItemClick(null, 0, 0);
        until(() -> host.screen().contains("trip.jpg"));
        assertFalse(host.screen().contains("beach.jpg"));

        // The SD card lists only what is on the card.
        pickSource(gallery, 2);
        until(() -> host.screen().contains("party.jpg"));
        screen = host.screen();
        assertTrue(screen, screen.contains("SD card 1") && screen.contains(" SD card"));
        assertFalse(screen.contains("beach.jpg") || screen.contains("trip.jpg"));
        // Picking the card makes its directory the current SD card path.
        assertEquals(card.getPath(), LocalMediaSourceManager.getInst().getCurrentSDCardPath());
    }
}

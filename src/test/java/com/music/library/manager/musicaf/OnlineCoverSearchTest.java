/*
 * Tests the tag editor's online cover search against local HTTP servers. Each test points the app
 * at a server through the coverArtServiceUrl preference. That server is either a CoverArtServer
 * over a temporary folder of generated PNGs, or a canned HttpServer that answers every request
 * with one fixed body. Each screen is built by Robolectric from the intent the screen before it
 * started, found by started(). Results travel back up the chain through returnResult. After each
 * test, stopServers shuts down whichever servers ran and the process-wide image loader.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.music.library.manager.musicaf.media.MusicaStorage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import host.CoverArtServer;

/** The tag editor's "search online" for a cover, against host.CoverArtServer on loopback. */
public class OnlineCoverSearchTest extends AppTestBase {

    /**
     * This toast text means the answer held no covers. It is also used to prove that a malformed
     * body does not end in this toast.
     */
    private static final String NOTHING_FOUND = "Unable to load Cover Arts";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CoverArtServer server;
    /**
     * serveCanned stops the previous canned server before it replaces it, so stopServers only ever
     * has the latest one left to stop.
     */
    private HttpServer cannedServer;
    /**
     * Held in fields so that helpers such as tapFoundCover can hand both screens back to the test
     * for returnResult.
     */
    private TagEditorActivity editor;
    private OnlinePhotoSearchActivity search;

    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (cannedServer != null) cannedServer.stop(0);
        // The image loader is a process-wide singleton: it ends with the process.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    @Test
    public void selectedCoverBecomesTheSongsCoverOnSave() throws Exception {
        EditImageActivity edit = tapFoundCover();
        edit.findViewById(R.id.selectButton).performClick();
        // Results go back one screen at a time: from the image screen to the search, then from the
        // search to the editor.
        returnResult(edit, search);
        returnResult(search, editor);
        // 20 by 10 is the size of the Dawn image that coverFolder writes, so the editor must show
        // that cover and not the 30 by 30 one.
        assertCover(editor, 20, 10);

        save(editor);
        File song = music("first_light.mp3");
        // Saving finishes in the background, so the test waits until the mp3's embedded artwork
        // decodes 20 pixels wide. artworkWidth returns -1 while the artwork cannot be read.
        idleUntil(() -> artworkWidth(song) == 20);
    }

    @Test
    public void croppedCoverComesBackToTheEditor() throws Exception {
        EditImageActivity edit = tapFoundCover();
        edit.findViewById(R.id.cropButton).performClick();
        // started() skips any other activity starts and waits for the crop screen's intent, and
        // the crop screen is built from that intent.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class,
                started(edit, CropImageActivity.class)).setup().get();
        returnResult(crop, edit);
        returnResult(edit, search);
        returnResult(search, editor);
        // After passing through the crop screen, the cover still reaches the editor at 20 by 10.
        assertCover(editor, 20, 10);
    }

    @Test
    public void emptyAlbumAndArtistShowToastAndDoNotSearch() throws Exception {
        editor = openEditorOnFirstSong();
        ((TextView) editor.findViewById(R.id.albumEditText)).setText("  ");
        ((TextView) editor.findViewById(R.id.artistAutocompleteTextView)).setText("");
        pickSearchOnline(editor);
        assertEquals(editor.getString(R.string.blank_album_artist_online_coverart), ShadowToast.getTextOfLatestToast());
        // nextStarted drains the editor's recorded starts, so null means no search screen was
        // started at all.
        assertNull(nextStarted(editor, OnlinePhotoSearchActivity.class));
    }

    @Test
    public void unreachableServiceOffersRetryAndRetryAsksAgain() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it at once. This leaves a port number with nothing
        // listening on it, so the first request cannot connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        setServiceUrl("http://127.0.0.1:" + closedPort);
        editor = openEditorOnFirstSong();
        search = searchOnline(editor);
        // The progress dialog shows first; the retry dialog follows once the request fails.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && search.getString(R.string.problem_fetching_coverart)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();

        // The server now starts on that same port, so the retry reaches it without the stored URL
        // changing.
        startServer(coverFolder(), closedPort);
        long threads = volleyThreads();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = search.findViewById(R.id.gridView);
        // Two cells are expected: the hidden Source entry and the one matching cover.
        idleUntil(() -> grid.getChildCount() == 2);
        // The retry asks through the request queue of the first search: no new threads.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void emptyAnswerShowsToast() throws Exception {
        // The server is given an empty folder, so it has no images to answer with.
        startServer(tmp.newFolder("empty"), 0);
        editor = openEditorOnFirstSong();
        search = searchOnline(editor);
        idleUntil(() -> NOTHING_FOUND.equals(ShadowToast.getTextOfLatestToast()));
        // The grid must stay empty as well as the toast being shown.
        assertEquals(0, ((GridView) search.findViewById(R.id.gridView)).getCount());
    }

    @Test
    public void answerParsing() throws Exception {
        // Empty URLs and entries without a URL list are dropped; a "Source" entry keeps its cell,
        // shows nothing and cannot be tapped.
        serveCanned("[{\"coverArtUrls\":[\"Source: shop\",\"\",\"http://127.0.0.1:9/a.png\"]},{},"
                + "{\"coverArtUrls\":[]}]");
        // searchDirectly skips the editor and opens the search with the album and artist extras
        // already set.
        GridView grid = searchDirectly().findViewById(R.id.gridView);
        // Of the five strings and lists served, only "Source: shop" and a.png give cells. The
        // empty string, the {} entry and the empty list add none, so two cells remain.
        idleUntil(() -> grid.getChildCount() == 2);
        assertEquals("Source: shop", grid.getAdapter().getItem(0));
        assertEquals(View.INVISIBLE, thumb(grid, 0).getVisibility());
        assertFalse(thumb(grid, 0).hasOnClickListeners());
        assertEquals(View.VISIBLE, thumb(grid, 1).getVisibility());
        assertTrue(thumb(grid, 1).hasOnClickListeners());

        // A body that is not the JSON list is reported once: the retry dialog, not "nothing found".
        serveCanned("<html>not found</html>");
        // A new search screen is needed because the served body changed after the first screen had
        // loaded.
        search = searchDirectly();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(search.getString(R.string.problem_fetching_coverart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotEquals(NOTHING_FOUND, ShadowToast.getTextOfLatestToast());
    }

    /** Two covers in a shop folder; only the first is Test Band's Dawn. */
    private File coverFolder() throws Exception {
        // Both images go into a subfolder, but the root is what gets returned, so the server is
        // given the folder one level above them.
        File shop = tmp.newFolder("shop");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(shop, "Test Band - Dawn.png"));
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", new File(shop, "Other Artist - Dusk.png"));
        return tmp.getRoot();
    }

    private void startServer(File images, int port) throws Exception {
        // setServiceUrl uses the server's own baseUrl, so passing port 0 works as well as passing
        // a fixed port.
        server = new CoverArtServer(images, port).start();
        setServiceUrl(server.baseUrl());
    }

    /** A loopback server that gives every request the same body. */
    private void serveCanned(String body) throws Exception {
        if (cannedServer != null) cannedServer.stop(0);
        // Port 0 on loopback takes any free port, and the port is read back from getAddress when
        // the URL is built.
        cannedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cannedServer.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given in bytes, not characters, so the declared size matches the UTF-8
            // body written.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        cannedServer.start();
        setServiceUrl("http://127.0.0.1:" + cannedServer.getAddress().getPort());
    }

    private static void setServiceUrl(String base) {
        // The same preference key and /api/getImageUrls? suffix are used for every server in these
        // tests, including the closed port.
        new MusicaStorage(RuntimeEnvironment.getApplication()).putStringPref("coverArtServiceUrl", base + "/api/getImageUrls?");
    }

    /** Selects the first song in the Songs tab and picks "Edit tags" from the selection menu. */
    private TagEditorActivity openEditorOnFirstSong() throws Exception {
        MusicaHomeActivity home = start();
        ListView songs = home.findViewById(R.id.songsList);
        // The long click selects the row, and the short idle lets the toolbar menu update before
        // the Edit tags item is looked up.
        songs.getChildAt(0).performLongClick();
        idle(100);
        // The menu item is passed straight to the fragment's handler instead of being clicked on
        // the toolbar.
        MainFragment.getInstance(home).onOptionsItemSelected(toolbar(home).getMenu().findItem(R.id.menu_edit_tag));
        // The editor is built from the intent home started, so it opens on the selected song.
        return Robolectric.buildActivity(TagEditorActivity.class, started(home, TagEditorActivity.class)).setup().get();
    }

    /** Taps the cover and picks "Search cover art online" from its menu. */
    private static void pickSearchOnline(TagEditorActivity editor) {
        editor.findViewById(R.id.coverArtLayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 1 of the cover's popup is taken as the online search. Its listener is called
        // directly instead of clicking through the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
    }

    private static OnlinePhotoSearchActivity searchOnline(TagEditorActivity editor) throws Exception {
        pickSearchOnline(editor);
        return Robolectric.buildActivity(OnlinePhotoSearchActivity.class, started(editor, OnlinePhotoSearchActivity.class)).setup().get();
    }

    /** The search screen as the editor opens it for Test Band's Dawn. */
    private static OnlinePhotoSearchActivity searchDirectly() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePhotoSearchActivity.class)
                .putExtra("searchKeyAlbum", "Dawn").putExtra("searchKeyArtist", "Test Band");
        return Robolectric.buildActivity(OnlinePhotoSearchActivity.class, intent).setup().get();
    }

    /**
     * From the app's start, the editor on the first song searches online, the grid fills with
     * what the server found (a hidden "Source" cell, then Test Band's Dawn) and the cover is
     * tapped: the app saves it and opens it in EditImageActivity.
     */
    private EditImageActivity tapFoundCover() throws Exception {
        startServer(coverFolder(), 0);
        editor = openEditorOnFirstSong();
        search = searchOnline(editor);
        GridView grid = search.findViewById(R.id.gridView);
        // Waits for both cells and for cell 1's thumbnail to hold the downloaded 20-pixel image,
        // so the click lands on a cover that has loaded.
        idleUntil(() -> grid.getChildCount() == 2 && loaded(thumb(grid, 1)));
        // Cell 0 is the Source entry: it is hidden but still laid out.
        assertEquals(View.INVISIBLE, thumb(grid, 0).getVisibility());
        thumb(grid, 1).performClick();
        return Robolectric.buildActivity(EditImageActivity.class, started(search, EditImageActivity.class)).setup().get();
    }

    /** Taps Save: the editor binds the tag editor service, which writes the tags. */
    private static void save(TagEditorActivity editor) throws Exception {
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // The Save item is taken from the toolbar's menu and passed straight to
        // onOptionsItemSelected.
        editor.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_save));
        idle(500);
    }

    private static void assertCover(TagEditorActivity editor, int width, int height) {
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) editor.findViewById(R.id.coverArtImageView)).getDrawable();
        assertEquals(width, cover.getBitmap().getWidth());
        assertEquals(height, cover.getBitmap().getHeight());
    }

    /** Waits for the app to start an activity of the given class; starts of others are passed over. */
    private static Intent started(Activity from, Class<? extends Activity> cls) throws Exception {
        // Makes up to 100 tries with a 50 ms idle between each, so about 5000 ms of app time,
        // before it fails.
        for (int i = 0; i < 100; i++) {
            Intent intent = nextStarted(from, cls);
            if (intent != null) return intent;
            idle(50);
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private static Intent nextStarted(Activity from, Class<? extends Activity> cls) {
        // Each call consumes the recorded starts, and starts of other classes are dropped, not
        // kept for later calls.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (cls.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static ImageView thumb(GridView grid, int i) {
        // Looks the cell up by child index, so it only sees cells the grid has already laid out.
        return grid.getChildAt(i).findViewById(R.id.coverArtImageViewThumb);
    }

    /** The downloaded image shows, not the loader's 512-pixel placeholder. */
    private static boolean loaded(ImageView view) {
        // 20 is the width of the Dawn cover, so a bitmap of any other width does not count as
        // loaded.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 20;
    }

    private static long volleyThreads() {
        // Counts live threads whose class is in the com.android.volley package, so the dispatcher
        // threads of a second request queue would raise the count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    private static int artworkWidth(File song) {
        try {
            // Reads the tag's first embedded artwork and decodes it to get its width.
            byte[] art = AudioFileIO.read(song).getTag().getFirstArtwork().getBinaryData();
            return ImageIO.read(new ByteArrayInputStream(art)).getWidth();
        } catch (Exception e) {
            // Any failure, such as a file still being written or no artwork yet, reads as -1, so
            // the wait in the test keeps going.
            return -1;
        }
    }
}

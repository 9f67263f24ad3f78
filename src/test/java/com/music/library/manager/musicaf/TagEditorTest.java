/*
 * End-to-end tests of the tag editor. A test starts the home screen, selects songs or opens one
 * from the player, and reaches TagEditorActivity through the progress dialog. It then edits fields
 * or the cover, saves, and reads the tags back from the audio files with jaudiotagger. Screens
 * started for a result are not launched by themselves here: openEditor and started build each one
 * from the recorded intent, and returnResult hands its result back. The order editTags, then
 * edits, then save, then close therefore has to hold. whileWriting treats a new toast as the sign
 * that the background write has ended. Every test runs with ShadowStrictUnbind and
 * ShadowStorageVolumes, and removeSdCard clears any SD card a test adds.
 */
package com.music.library.manager.musicaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import host.AppStart;
import host.Phone;
import host.ShadowStorageVolumes;
import host.ShadowStrictUnbind;

/** The tag editor as a user runs it; every result is read back from the files (jaudiotagger). */
@Config(shadows = {ShadowStrictUnbind.class, ShadowStorageVolumes.class})
public class TagEditorTest extends AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // Runs after every test, so the card added by the SD card test does not remain for the next
    // one.
    @After
    public void removeSdCard() {
        Phone.removeSdCard();
    }

    @Test
    public void editOneSelectedSongAndSave() throws Exception {
        MusicaHomeActivity home = start();
        // The long-press selects only the first row, so the editor opens on one song and shows its
        // title and path.
        songRow(home, 0).performLongClick();
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();
        assertEquals("First Light", text(screen, R.id.titleEditText));
        assertEquals(music("first_light.mp3").getAbsolutePath(), text(screen, R.id.filePathTextView));
        // Typing "Oth" offers the other song's artist.
        assertEquals(List.of("Other Artist"), suggestions(screen, R.id.artistAutocompleteTextView, "Oth"));

        type(screen, R.id.titleEditText, "New Dawn");
        type(screen, R.id.artistAutocompleteTextView, "Other Artist");
        type(screen, R.id.composerEditText, "Ann Composer");
        type(screen, R.id.djMixerEditText, "DJ Mix");
        type(screen, R.id.commentEditText, "A note");
        type(screen, R.id.trackNoEditText, "7");
        // selectGenre picks the spinner entry whose text is "Blues".
        selectGenre(screen, "Blues");
        save(screen);

        // The latest dialog is the write progress. It reports 1 / 1 and has been dismissed by the
        // time the toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Processing 1 / 1", ((TextView) progress.findViewById(R.id.processingTV)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.tag_edit_completed), ShadowToast.getTextOfLatestToast());
        // close returns the result home and lets the list reload before songTitles reads it.
        close(home, editor);
        assertEquals(List.of("New Dawn", "Second Wind"), songTitles(home));
        File first = music("first_light.mp3");
        assertEquals("New Dawn", tag(first, FieldKey.TITLE));
        assertEquals("Ann Composer", tag(first, FieldKey.COMPOSER));
        assertEquals("DJ Mix", tag(first, FieldKey.DJMIXER));
        assertEquals("A note", tag(first, FieldKey.COMMENT));
        assertEquals("7", tag(first, FieldKey.TRACK));
        assertEquals("Blues", tag(first, FieldKey.GENRE));
        assertEquals("Other Artist", tag(first, FieldKey.ARTIST));
        // The song that was not selected keeps its tags.
        assertEquals("Second Wind", tag(music("second_wind.mp3"), FieldKey.TITLE));
    }

    @Test
    public void editFromPlayerCoverThenBackAndYesSaves() throws Exception {
        MusicaHomeActivity home = start();
        // The tap plays Second Wind, and the player's edit button opens the editor. No progress
        // dialog is checked on this path, so openEditor is used instead of editTags.
        songRow(home, 1).performClick();
        idle(1000);
        home.findViewById(R.id.editSongTagsButton).performClick();
        ActivityController<TagEditorActivity> editor = openEditor(home);
        TagEditorActivity screen = editor.get();
        assertEquals("Second Wind", text(screen, R.id.titleEditText));
        assertEquals(music("second_wind.mp3").getAbsolutePath(), text(screen, R.id.filePathTextView));

        // The custom genre checkbox turns on the free-text genre field, which offers known genres
        // once "Ja" is typed.
        check(screen, R.id.customGenreCheckBox);
        assertEquals(List.of("Jazz"), suggestions(screen, R.id.customGenreAutocompleteTextView, "Ja"));
        type(screen, R.id.customGenreAutocompleteTextView, "Tape Loops");
        type(screen, R.id.titleEditText, "Second Breath");
        // With unsaved changes, Back asks first. The positive answer starts a write, so the tap
        // runs inside whileWriting.
        screen.onBackPressed();
        whileWriting(() -> button(DialogInterface.BUTTON_POSITIVE).performClick());

        close(home, editor);
        assertEquals("Tape Loops", tag(music("second_wind.mp3"), FieldKey.GENRE));
        assertEquals("Second Breath", tag(music("second_wind.mp3"), FieldKey.TITLE));
        assertEquals(List.of("First Light", "Second Breath"), songTitles(home));
    }

    @Test
    public void saveAgainAfterLeavingTheEditorWritesAgain() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, 0).performLongClick();
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();
        type(screen, R.id.titleEditText, "First Try");
        // The save is started without waiting, then the editor is paused and stopped while the
        // write runs. The outcome is checked below as notification id 1.
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_save));
        editor.pause().stop();
        NotificationManager notifications = screen.getSystemService(NotificationManager.class);
        // Polls for up to 100 × 100 ms until the notification is posted.
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(1) == null; i++) {
            idle(100);
        }
        assertEquals(screen.getString(R.string.tag_edit_completed),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        assertEquals("First Try", tag(music("first_light.mp3"), FieldKey.TITLE));

        // Restarting brings the same editor back, still open. A second save has to write the file
        // again.
        editor.restart().start().resume();
        assertFalse(screen.isFinishing());
        type(screen, R.id.titleEditText, "Second Try");
        save(screen);

        close(home, editor);
        assertEquals("Second Try", tag(music("first_light.mp3"), FieldKey.TITLE));
    }

    @Test
    public void songOnTheSdCardIsSavedThroughTheGrantedFolder() throws Exception {
        // The app is launched on an empty folder, so the only song listed is the one on the card,
        // at row 0.
        File song = Phone.installSdCard(AUDIO).get(0);
        MusicaHomeActivity home = AppStart.launch(temp.newFolder());
        songRow(home, 0).performLongClick();
        // Editing a song on the card first shows a dialog. Its OK starts a chooser wrapping the
        // system folder picker, found in EXTRA_INTENT.
        MainFragment.getInstance(home).onOptionsItemSelected(menuItem(home, R.id.menu_edit_tag));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The user picks the SD card itself in the system's folder picker.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Phone.sdCardTree())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The granted tree is stored as the document URI of the card's root: the tree URI,
        // "/document/", the card id and "%3A", an encoded colon.
        assertEquals(Phone.sdCardTree() + "/document/" + Phone.SD_CARD_ID + "%3A",
                new MusicaStorage(home).getStringPref(AppState.sdCardPermittedKey));

        ActivityController<TagEditorActivity> editor = editTags(home);
        assertEquals(song.getAbsolutePath(), text(editor.get(), R.id.filePathTextView));
        type(editor.get(), R.id.titleEditText, "New Dawn");
        save(editor.get());

        assertEquals(editor.get().getString(R.string.tag_edit_completed), ShadowToast.getTextOfLatestToast());
        close(home, editor);
        assertEquals("New Dawn", tag(song, FieldKey.TITLE));
        assertEquals("Test Band", tag(song, FieldKey.ARTIST));
        // The file is still not writable through plain file access, so the new title was written
        // through the granted folder.
        assertFalse(FileUtils.isWritable(song));
    }

    @Test
    public void editSeveralSongsLeavesDifferingFieldsAsTheyAre() throws Exception {
        MusicaHomeActivity home = start();
        // selectAll long-presses the first row and taps every other row, so both songs are
        // selected.
        selectAll(home);
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();
        String differs = screen.getString(R.string.differs);
        // With several songs, the title row and path are hidden, and fields whose values differ
        // show the "differs" placeholder.
        assertEquals(View.GONE, screen.findViewById(R.id.titleRow).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.filePathTextView).getVisibility());
        assertEquals(differs, text(screen, R.id.artistAutocompleteTextView));
        assertEquals(differs, text(screen, R.id.albumEditText));
        assertEquals(differs, text(screen, R.id.customGenreAutocompleteTextView));

        // Only the album is changed. Fields still showing "differs" keep each file's own value, as
        // the checks below show.
        type(screen, R.id.albumEditText, "Shared");
        save(screen);

        close(home, editor);
        File first = music("first_light.mp3"), second = music("second_wind.mp3");
        assertEquals(List.of("Shared", "Shared"), List.of(tag(first, FieldKey.ALBUM), tag(second, FieldKey.ALBUM)));
        assertEquals(List.of("Test Band", "Other Artist"), List.of(tag(first, FieldKey.ARTIST), tag(second, FieldKey.ARTIST)));
        assertEquals(List.of("Rock", "Jazz"), List.of(tag(first, FieldKey.GENRE), tag(second, FieldKey.GENRE)));
        assertEquals(List.of("First Light", "Second Wind"), List.of(tag(first, FieldKey.TITLE), tag(second, FieldKey.TITLE)));
    }

    @Test
    public void bulkTitleChangesApplyToEachFile() throws Exception {
        MusicaHomeActivity home = start();

        // Each bulkEdit is a full round: select all, open, edit, save and close. The files change
        // in place, so each round starts from the titles the previous one left.
        bulkEdit(home, screen -> {
            check(screen, R.id.addCommonCheckBox);
            // With the default spinner position, the text is added before each title.
            type(screen, R.id.substringET, "Best of ");
        });
        assertEquals(List.of("Best of First Light", "Best of Second Wind"), titles());

        bulkEdit(home, screen -> {
            check(screen, R.id.editCommonCheckBox);
            type(screen, R.id.oldET, "Best of ");
            // The old text is replaced by the new one in each title. An empty replacement removes
            // it.
            type(screen, R.id.newET, "");
        });
        assertEquals(List.of("First Light", "Second Wind"), titles());

        bulkEdit(home, screen -> {
            check(screen, R.id.addCommonCheckBox);
            ((Spinner) screen.findViewById(R.id.positionSpinner)).setSelection(1);
            type(screen, R.id.substringET, " 02");
        });
        assertEquals(List.of("First Light 02", "Second Wind 02"), titles());

        // Removing the counter strips the " 02" that the previous round added.
        bulkEdit(home, screen -> check(screen, R.id.removeCounterCheckbox));
        assertEquals(List.of("First Light", "Second Wind"), titles());

        // This option takes each title from the file name without its extension.
        bulkEdit(home, screen -> check(screen, R.id.title4mfileRB));
        assertEquals(List.of("first_light", "second_wind"), titles());
    }

    @Test
    public void removeCommonStringOffersTheCommonPartsOfTheFileNames() throws Exception {
        File folder = temp.newFolder();
        // Three copies of second_wind.mp3, each file named and titled after one entry, give the
        // names their shared parts.
        for (String name : new String[]{"Road Trip - Intro", "Road Trip - Sunset", "Night Drive - Sunset"}) {
            File copy = new File(folder, name + ".mp3");
            Files.copy(new File(AUDIO, "second_wind.mp3").toPath(), copy.toPath());
            retag(copy, FieldKey.TITLE, name);
        }
        MusicaHomeActivity home = AppStart.launch(folder);
        selectAll(home);
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();

        check(screen, R.id.removeCommonCheckBox);
        // The offered parts are the same pair that StringUtils.mostCommonSubstrings gives for
        // these three names.
        Map<String, RadioButton> offered = radioButtons(screen.findViewById(R.id.scrollView));
        assertEquals(Set.of("Road Trip -", "- Sunset"), offered.keySet());
        offered.get("- Sunset").performClick();
        save(screen);

        close(home, editor);
        // "Road Trip - Intro" does not contain "- Sunset" and stays as it was. The other two lose
        // the part and the space before it, so "Road Trip - Sunset" becomes "Road Trip".
        assertEquals("Road Trip - Intro", tag(music("Road Trip - Intro.mp3"), FieldKey.TITLE));
        assertEquals("Road Trip", tag(music("Road Trip - Sunset.mp3"), FieldKey.TITLE));
        assertEquals("Night Drive", tag(music("Night Drive - Sunset.mp3"), FieldKey.TITLE));
    }

    @Test
    public void chosenPictureIsCroppedAndSavedIntoEveryFile() throws Exception {
        MusicaHomeActivity home = start();
        selectAll(home);
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();

        // A 40×30 picture goes through the gallery to the image screen. Crop starts the cropper,
        // and the results are handed back in reverse: crop, then image screen, then editor.
        EditImageActivity editImage = choosePicture(screen, picture(40, 30));
        editImage.findViewById(R.id.cropButton).performClick();
        CropImageActivity crop = started(editImage, CropImageActivity.class);
        returnResult(crop, editImage);
        returnResult(editImage, screen);
        assertNotNull(((ImageView) screen.findViewById(R.id.coverArtImageView)).getDrawable());
        // The cover now shows, and the "add cover" hint is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.addCoverTextView).getVisibility());
        save(screen);

        close(home, editor);
        // Both files get a 40×30 cover stored as JPEG, as coverSize requires, even though a PNG
        // was chosen.
        assertEquals(List.of(40, 30), coverSize(music("first_light.mp3")));
        assertEquals(List.of(40, 30), coverSize(music("second_wind.mp3")));
    }

    @Test
    public void pictureSelectedAsItIsThenRemovedCoverIsDeletedFromEveryFile() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, 1).performLongClick();
        ActivityController<TagEditorActivity> editor = editTags(home);
        EditImageActivity editImage = choosePicture(editor.get(), picture(24, 12));
        // Select uses the picture as it is, with no crop step.
        editImage.findViewById(R.id.selectButton).performClick();
        returnResult(editImage, editor.get());
        save(editor.get());
        close(home, editor);
        assertEquals(List.of(24, 12), coverSize(music("second_wind.mp3")));

        selectAll(home);
        editor = editTags(home);
        // Cover menu item 3 removes the cover. The "add cover" hint shows again before saving.
        coverMenu(editor.get(), 3);
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.addCoverTextView).getVisibility());
        save(editor.get());

        close(home, editor);
        assertNull(AudioFileIO.read(music("first_light.mp3")).getTag().getFirstArtwork());
        assertNull(AudioFileIO.read(music("second_wind.mp3")).getTag().getFirstArtwork());
    }

    @Test
    public void pictureEqualToTheCoverKeepsTheCover() throws Exception {
        MusicaHomeActivity home = start();
        byte[] cover = AudioFileIO.read(music("first_light.mp3")).getTag().getFirstArtwork().getBinaryData();
        // Writes the first song's own cover bytes as a picture, so the chosen image is the same as
        // the existing cover.
        File sameCover = new File(Environment.getExternalStorageDirectory(), "Pictures/same.png");
        sameCover.getParentFile().mkdirs();
        Files.write(sameCover.toPath(), cover);
        songRow(home, 0).performLongClick();
        ActivityController<TagEditorActivity> editor = editTags(home);
        EditImageActivity editImage = choosePicture(editor.get(), sameCover);
        editImage.findViewById(R.id.selectButton).performClick();
        returnResult(editImage, editor.get());
        save(editor.get());

        close(home, editor);
        Artwork kept = AudioFileIO.read(music("first_light.mp3")).getTag().getFirstArtwork();
        assertNotNull(kept);
        // The bytes are identical, so the cover was kept as it was and not re-encoded.
        assertArrayEquals(cover, kept.getBinaryData());
    }

    @Test
    public void backAsksOnlyAboutUnsavedChanges() throws Exception {
        MusicaHomeActivity home = start();
        songRow(home, 0).performLongClick();
        ActivityController<TagEditorActivity> editor = editTags(home);
        TagEditorActivity screen = editor.get();

        // With nothing changed, Back closes at once with RESULT_CANCELED and asks no question.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        editor = editTags(home);
        screen = editor.get();
        type(screen, R.id.titleEditText, "Changed");
        screen.onBackPressed();
        // The neutral answer keeps the editor open. The negative answer on the next Back discards
        // the change and closes, and the file keeps its title.
        button(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(200);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("First Light", tag(music("first_light.mp3"), FieldKey.TITLE));
    }

    // ---------------------------------------------------------------------------------------

    private interface Edit {
        /**
         * Unlike Runnable, this may throw, so bulkEdit's lambdas can call helpers that throw
         * checked exceptions.
         */
        void on(TagEditorActivity screen) throws Exception;
    }

    /** Selects every song, opens the editor, makes the change and saves. */
    private static void bulkEdit(MusicaHomeActivity home, Edit edit) throws Exception {
        selectAll(home);
        ActivityController<TagEditorActivity> editor = editTags(home);
        edit.on(editor.get());
        save(editor.get());
        close(home, editor);
    }

    private static View songRow(MusicaHomeActivity home, int index) {
        ListView songs = home.findViewById(R.id.songsList);
        // Reads the row by position among the child views laid out now. It returns null past the
        // last one.
        return songs.getChildAt(index);
    }

    private static void selectAll(MusicaHomeActivity home) throws Exception {
        ListView songs = home.findViewById(R.id.songsList);
        songs.getChildAt(0).performLongClick();
        // The long-press on row 0 starts selection, so each later tap adds its row. Only rows laid
        // out as children are reached.
        for (int i = 1; i < songs.getChildCount(); i++) {
            songs.getChildAt(i).performClick();
        }
    }

    private static MenuItem menuItem(Activity activity, int id) throws Exception {
        // Lets the toolbar build its current menu. findItem returns null when the item is not in
        // it.
        idle(100);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    /** "Edit tags" in the selection menu: tags are read under a progress dialog, then the editor opens. */
    private static ActivityController<TagEditorActivity> editTags(MusicaHomeActivity home) throws Exception {
        // Calls the fragment's menu handler directly, then polls for up to 100 × 100 ms until the
        // tag-reading progress dialog closes.
        MainFragment.getInstance(home).onOptionsItemSelected(menuItem(home, R.id.menu_edit_tag));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            idle(100);
        }
        return openEditor(home);
    }

    private static ActivityController<TagEditorActivity> openEditor(MusicaHomeActivity home) {
        // Takes the next intent started for a result and builds the editor from it. setup runs it
        // through create, start and resume.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TagEditorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TagEditorActivity.class, intent).setup();
    }

    private static void save(TagEditorActivity screen) throws Exception {
        MenuItem save = menuItem(screen, R.id.action_save);
        // Saving ends in a background write, so the call is wrapped to wait for its toast.
        whileWriting(() -> screen.onOptionsItemSelected(save));
    }

    /** Does the step that starts the write, then lets the app run until the write reports its result. */
    private static void whileWriting(Runnable step) throws Exception {
        // Counts the toasts first. It then polls up to 100 × 100 ms for a new one and waits 200 ms
        // more for work posted after it.
        int toasts = ShadowToast.shownToastCount();
        step.run();
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
            idle(100);
        }
        idle(200);
    }

    /** The saved editor has closed: its result goes back home, and the device destroys it. */
    private static void close(MusicaHomeActivity home, ActivityController<TagEditorActivity> editor) throws Exception {
        // Only an editor that saved may be closed this way: RESULT_OK is required.
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        returnResult(editor.get(), home);
        editor.pause().stop().destroy();
        // Gives home 1500 ms to handle the result and reload before the files or the list are
        // checked.
        idle(1500);
    }

    private static <T extends Activity> T started(Activity caller, Class<T> type) {
        // Consumes the recorded intent, checks which activity it names, and builds that activity
        // from it.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The cover menu's "Choose from gallery", answered by the gallery with the picture. */
    private static EditImageActivity choosePicture(TagEditorActivity screen, File picture) {
        // Cover menu item 2 opens the gallery. Its ACTION_PICK request is answered with the file's
        // URI, and the image screen it starts is returned.
        coverMenu(screen, 2);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return started(screen, EditImageActivity.class);
    }

    /** Width and height of the file's embedded cover, which must be a JPEG. */
    private static List<Integer> coverSize(File file) throws Exception {
        Artwork art = AudioFileIO.read(file).getTag().getFirstArtwork();
        // Fails unless the cover is stored as JPEG, then decodes it to read its size.
        assertEquals("image/jpeg", art.getMimeType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(art.getBinaryData()));
        return List.of(image.getWidth(), image.getHeight());
    }

    private static void coverMenu(TagEditorActivity screen, int itemId) {
        // Tapping the cover area opens a popup menu. The item is passed straight to the popup's
        // click listener.
        screen.findViewById(R.id.coverArtLayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** A PNG of the given size in the phone's Pictures folder, as a gallery hands it over. */
    private static File picture(int width, int height) throws Exception {
        // Every call writes to the same path, so a new picture replaces the previous one.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/cover.png");
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Colours one pixel so the image is not a single colour. This needs a width and height of
        // at least 2.
        image.setRGB(1, 1, 0xFF0000);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A button of the "unsaved changes" question. */
    private static Button button(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here if the latest dialog is not the unsaved-changes question.
        assertEquals(dialog.getContext().getString(R.string.unsaved_tags_exit_alert), shadowOf(dialog).getMessage().toString());
        return dialog.getButton(which);
    }

    /** The radio buttons under the view, by their text. */
    private static Map<String, RadioButton> radioButtons(View view) {
        Map<String, RadioButton> found = new HashMap<>();
        // Walks the view tree recursively. If two buttons share a text, the one visited later
        // replaces the earlier one in the map.
        if (view instanceof RadioButton) {
            found.put(((RadioButton) view).getText().toString(), (RadioButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.putAll(radioButtons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** What the field suggests once the user has typed the start of a name. */
    private static List<String> suggestions(Activity activity, int id, String typed) throws Exception {
        AutoCompleteTextView field = activity.findViewById(id);
        // Setting the text starts the filter, and the idle lets it publish before the adapter's
        // items are read.
        field.setText(typed);
        idle(200);
        ListAdapter adapter = field.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static void selectGenre(TagEditorActivity screen, String genre) {
        Spinner spinner = screen.findViewById(R.id.genreSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The loop does not stop at a match, so the last matching entry wins. With no match
            // the selection is left unchanged.
            if (spinner.getItemAtPosition(i).toString().equals(genre)) {
                spinner.setSelection(i);
            }
        }
    }

    private static void check(Activity activity, int id) {
        CheckBox box = activity.findViewById(id);
        // performClick toggles the box, so the assertion fails if it was already checked.
        box.performClick();
        assertTrue(box.isChecked());
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static List<String> titles() throws Exception {
        // Always reads the two default files, first_light.mp3 first and second_wind.mp3 second.
        return List.of(tag(music("first_light.mp3"), FieldKey.TITLE), tag(music("second_wind.mp3"), FieldKey.TITLE));
    }

    private static String tag(File file, FieldKey key) throws Exception {
        // Re-reads the file on each call, so it sees what the last save wrote.
        return AudioFileIO.read(file).getTag().getFirst(key);
    }
}

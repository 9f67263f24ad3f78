/*
 * Edits the tags of one or more audio files taken from AppState. onCreate reads the current Song
 * and file list, bindViews and populateViews fill the form, and setupListeners wires the
 * filename-option checkboxes and the cover-art menu. On save, saveTags compares each field with
 * the value it was loaded with or with the shared "differs" placeholder, builds a TagWriter with
 * skip flags and filename options, stores it in AppState and binds TagEditorService. The activity
 * finishes with RESULT_OK when a "TagOperationFinished" broadcast carries PROCESS_RESULT 1, and
 * that broadcast is received only between onResume and onPause. Cover art returns through
 * onActivityResult, and a text watcher marks unsaved edits for the back-press prompt.
 */
package com.music.library.manager.musicaf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.textfield.TextInputEditText;
import com.music.library.manager.musicaf.media.InAppBillingHelper;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.NamedItem;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.StringUtils;
import com.music.library.manager.musicaf.service.TagEditorService;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TagEditorActivity extends AppCompatActivity implements ServiceConnection{


	private Spinner genreSpinner;
	private AutoCompleteTextView artistInput;
	private AutoCompleteTextView customGenreInput;
	private TextInputEditText titleInput;
	private TextInputEditText albumInput;
	private TextInputEditText yearInput;
	private TextInputEditText trackNoInput;
	private TextInputEditText composerInput;
	private TextInputEditText djMixerInput;
	private TextInputEditText commentInput;
	private TextInputEditText substringInput;
	private TextInputEditText oldStringInput;
	private TextInputEditText newStringInput;


	private TextView filePathLabel, filePathText;

	private Spinner positionSpinner;
	private ImageView coverArtImage;

	private CheckBox customGenreCheckBox;
	private CheckBox removeCommonCheckBox;
	private CheckBox addCommonCheckBox;
	private CheckBox editCommonCheckBox;
	private CheckBox removeCounterCheckBox;
	private CheckBox title4mFileCheckBox;
	/**
	 * Files whose tags are edited, read from AppState in onCreate. A size of one shows the title
	 * row and file path, a larger size shows the common-string options instead, and an empty or
	 * null list finishes the activity.
	 */
	private List<File>files;
	/**
	 * Bitmap currently shown as cover art. It is replaced by a decoded result in onActivityResult
	 * and set to null by the "remove" popup entry, and saveTags compares it with the loaded cover.
	 */
	private Bitmap coverArtBitmap = null;

	/**
	 * Set to true whenever the user picks new art or removes it, and passed to
	 * TagWriter.setWriteArtwork in saveTags.
	 */
	boolean coverArtChanged = false;

	/**
	 * Reset to true at the start of every save and cleared by any validation failure in saveTags.
	 * Service binding happens only while it stays true.
	 */
	private boolean canSave = true;
	private AdView adView;
	/**
	 * Spinner entries. Index 0 is a placeholder, so the genre at array position p sits at spinner
	 * index p + 1.
	 */
	private List<NamedItem> genreItems;
	private Toolbar toolbar;
	private View commonStringsContainer, addCommonContainer,
			editCommonContainer, customGenreContainer, genreSpinnerContainer;
	private LinearLayout commonStringsLayout;
	/**
	 * Text of the checked radio button in the remove-common-string list, or null when none is
	 * checked. saveTags refuses to save while the option is on and this is null.
	 */
	private String selectedCommonString;
	/**
	 * Hosts the radio list of common substrings. An empty child list is how the remove-common
	 * listener knows the list still has to be built.
	 */
	private ScrollView scrollView;
	private ViewGroup coverArtLayout;
	/**
	 * Localized placeholder shown when the selected files disagree on a field. Any field left
	 * equal to it is skipped on save.
	 */
	private String differsText;
	/**
	 * Values loaded into the form. saveTags skips a field whose text still equals its original
	 * value; artist, album, composer, DJ mixer and comment stay null when the loaded value was the
	 * placeholder.
	 */
	private String originalYear;
	private String originalAlbum;
	private String originalArtist;
	private String originalTrackNo;
	private String originalComposer;
	private String originalDjMixer;
	private String originalComment;
	/**
	 * Set by textChangeWatcher and read by onBackPressed to decide whether to ask before leaving.
	 */
	private boolean hasUnsavedChanges;
	private InAppBillingHelper billingConnection;
	Context context;
	/**
	 * Song holding the values shown in the form, from AppState.getCurrentSong(). Its cover is the
	 * reference for deciding whether the art changed.
	 */
	Song tagData;
	private String logTag = TagEditorActivity.class.getSimpleName();
	/**
	 * Instance of the tag editor service
	 */
	TagEditorService tagEditorService;
	/**
	 * boolean flag to indicate whether the tag editor service was bound from this activity
	 */
	private boolean serviceBound = false;
	/**
	 * boolean flag to indicate whether the tag editor service is connected or not
	 */
	boolean serviceConnected;

	/**
	 * Google Ad unit interstitial ad
	 */
	 InterstitialAd interstitialAd;
	/**
	 * True from onResume until onPause. Being static, it reads as the state of the most recent
	 * instance.
	 */
	public static boolean resumed;
	 /**
	  * Marks the form dirty after any edit. It is attached only after populateViews, so the
	  * initial filling does not count as a change.
	  */
	 private TextWatcher textChangeWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
			hasUnsavedChanges = true;
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {

		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**
	 * Callbacks of the tag editor service
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * Callback which is called when the tag editor service is successfully bound to
		 * activity
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// These flag and reference updates keep tagEditorService usable only while the binding
			// is live; the disconnect callback clears both.
			TagEditorActivity.this.serviceConnected = true;
			tagEditorService = ((TagEditorService.TagEditorBinder) binder).getService();
		}

		/**
		 * Callback which is called when the tag editor service is unbound from activity
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			TagEditorActivity.this.serviceConnected = false;
			tagEditorService = null;
		}
	};

	/**
	 * Opens the online cover search with the trimmed album and artist as keys. It shows a toast
	 * instead when both are empty, since the search needs at least one of them, and the chosen
	 * image comes back under request code 101.
	 */
	private void openOnlineCoverSearch() {
		String album = albumInput.getText().toString().trim();
		String artist = artistInput.getText().toString().trim();
		if (TextUtils.isEmpty(album) && TextUtils.isEmpty(artist)) {
			Toast.makeText(context, R.string.blank_album_artist_online_coverart, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(context, OnlinePhotoSearchActivity.class);
			intent.putExtra("searchKeyAlbum", album);
			intent.putExtra("searchKeyArtist", artist);
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * Collects the form into a fresh Song and a TagWriter for all files, then starts the write
	 * through TagEditorService. Each text field is trimmed. A field still equal to the placeholder
	 * or to its loaded value gets a skip flag instead of a value. For example, with album loaded
	 * as "Live", leaving "Live" skips the album, while typing "Live 2" stores it. Validation
	 * failures show a toast and clear canSave, so nothing is bound.
	 */
	private void saveTags() {
		canSave = true;
		Song songData = new Song();
		TagWriter tagWriter = new TagWriter(context, files, songData);
		String title = titleInput.getText().toString().trim();
		String artist = artistInput.getText().toString().trim();
		String album = albumInput.getText().toString().trim();
		String genre = genreSpinner.getSelectedItem().toString();
		String custom = customGenreInput.getText().toString().trim();
		String year = yearInput.getText().toString().trim();
		String trackNo = trackNoInput.getText().toString().trim();
		String composer = composerInput.getText().toString().trim();
		String djMixer = djMixerInput.getText().toString().trim();
		String comment = commentInput.getText().toString().trim();
		// The title is written only for a single file. With several files the title row is hidden
		// and every file keeps its own title.
		if (files.size() == 1)
			songData.setTitle(title);
		// fields left at the "differs" text or unchanged are skipped
		if (album.equals(differsText) || album.equals(originalAlbum))
			tagWriter.setSkipAlbum(true);
		else
			songData.setAlbum(album);
		if (artist.equals(differsText) || artist.equals(originalArtist))
			tagWriter.setSkipArtist(true);
		else
			songData.setArtist(artist);
		if (year.equals(differsText) || year.equals(originalYear))
			tagWriter.setSkipYear(true);
		else
			songData.setYear(year);
		// The track-number box is carried in the Song's album-artist slot, the DJ-mixer box in the
		// lyrics slot and the comment box in the track-number slot. populateViews reads them back
		// from the same slots, so the round trip stays consistent.
		if (trackNo.equals(differsText) || trackNo.equals(originalTrackNo))
			tagWriter.setSkipTrack(true);
		else
			songData.setAlbumArtist(trackNo);
		if (composer.equals(differsText) || composer.equals(originalComposer))
			tagWriter.setSkipComposer(true);
		else
			songData.setComposer(composer);
		if (djMixer.equals(differsText) || djMixer.equals(originalDjMixer))
			tagWriter.setSkipDjMixer(true);
		else
			songData.setLyrics(djMixer);
		if (comment.equals(differsText) || comment.equals(originalComment))
			tagWriter.setSkipComment(true);
		else
			songData.setTrackNumber(comment);

		// Genre choice: a real spinner entry with the custom box off is written. The custom box
		// holding the placeholder is skipped, and otherwise the custom text is written. The
		// remaining case, the spinner on its placeholder with the custom box off, writes an empty
		// genre.
		if (!genre.equalsIgnoreCase(getString(R.string.select_genre_default_selection)) && !customGenreCheckBox.isChecked()) {
			songData.setGenre(genre);
		} else if (customGenreCheckBox.isChecked() && custom.equals(differsText)) {
			tagWriter.setSkipGenre(true);
		} else if (customGenreCheckBox.isChecked()) {
			songData.setGenre(custom);
		} else {
			songData.setGenre("");
		}
		// New art is set on the Song only when its pixels differ from the loaded cover.
		// Bitmap.sameAs returns false for a null argument, so any art counts as new for a song
		// without a cover.
		if (coverArtBitmap != null) {
			if(!coverArtBitmap.sameAs(tagData.getCover()))
				songData.setCover(coverArtBitmap);
		}

		// check for title from file name option
		tagWriter.setStripFileName(title4mFileCheckBox.isChecked());

		// check for Remove counter option
		tagWriter.setApplyAutoTitle(removeCounterCheckBox.isChecked());

		// check for check box "Add common string"
		if (addCommonCheckBox.isChecked()) {
			// The affix text and its position from positionSpinner travel together. An empty text
			// blocks the save.
			String addString = substringInput.getText().toString();
			if (addString != null && !addString.equals("")) {
				tagWriter.setAffixText(substringInput.getText().toString());
				tagWriter.setAffixPosition(positionSpinner.getSelectedItem().toString());
			} else {
				Toast.makeText(context, "Please add common string to be added to file name", Toast.LENGTH_SHORT).show();
				canSave = false;
			}
		}
		// check for check box "remove common string"
		if (removeCommonCheckBox.isChecked()) {
			// The pattern is the single substring chosen in the radio list built by the
			// remove-common listener.
			if (selectedCommonString != null) {
				tagWriter.setApplyPattern(true);
				tagWriter.setPattern(selectedCommonString);
			} else {
				Toast.makeText(this, "Select atLeast one common string", Toast.LENGTH_SHORT).show();
				canSave = false;
			}
		}
		// check for check box "Edit common string"
		if (editCommonCheckBox.isChecked()) {
			// Replace mode is switched on before validation. An empty old string still blocks the
			// save through canSave, while an empty new string is allowed, which deletes the old
			// text.
			tagWriter.setApplyReplace(true);
			String oldString = oldStringInput.getText().toString();
			String newString = newStringInput.getText().toString();
			if (oldString != null && !oldString.equals("")) {
				tagWriter.setOldText(oldString);
			} else {
				Toast.makeText(this, "Add old string to replace", Toast.LENGTH_SHORT).show();
				canSave = false;
			}
			tagWriter.setNewText(newString);
		}

		// Artwork writing follows coverArtChanged when the art was removed (null bitmap) or
		// differs from the loaded cover. Re-picking an identical image therefore leaves the flag
		// unset.
		if(coverArtBitmap == null||(coverArtBitmap != null && !coverArtBitmap.sameAs(tagData.getCover())))
			tagWriter.setWriteArtwork(coverArtChanged);

		// The writer is handed over through AppState before binding. An existing binding is
		// dropped first, so each save binds afresh and serviceBound lets onDestroy release it.
		if (canSave) {
			AppState.setTagWriter(tagWriter);
			Intent intent = new Intent(context, TagEditorService.class);
			if (serviceBound)
				context.unbindService(serviceConnection);
			context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			serviceBound = true;
		}

	}

	/**
	 * Listens for the "TagOperationFinished" broadcast while the activity is resumed.
	 * PROCESS_RESULT defaults to 2 when absent, and only the value 1 closes the editor with
	 * RESULT_OK.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int processResult = intent.getIntExtra("PROCESS_RESULT", 2);
			switch (processResult) {
				case 1: {
					// Successful
					TagEditorActivity.this.setResult(RESULT_OK);
					finish();
					break;
				}
			}
		}
	};
	/**
	 * Request codes: 100 is a gallery pick that is forwarded to EditImageActivity. 101 is an
	 * edited or online-searched image whose "resultUri" extra is decoded into the cover. 103 is a
	 * purchase result, and 204 is a crop error that is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 100:
				if (resultCode == Activity.RESULT_OK) {
					try {
						Intent intent = new Intent(this,
								EditImageActivity.class);
						Uri selectedImage = null;
						String stringUri = null;
						String imagePath = null;
						// getData() is read first, so a result intent without data throws here and
						// the outer catch ends the handling.
						String filePath = data.getData().toString();

						// An "ImagePath" extra takes precedence over the data URI and is passed on
						// as a non-external URI.
						if (data.hasExtra("ImagePath")) {
							imagePath = data.getStringExtra("ImagePath");
							try {
								selectedImage = Uri.parse(imagePath);
								stringUri = selectedImage.toString();
								intent.putExtra("hasExternalURI", false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (filePath != null) {
							selectedImage = data.getData();
							String path = getPathFromUri(data.getData(), this);
							String encodedPath = selectedImage.toString();
							String decodedPath = Uri.decode(data.getData()
									.toString());
							Uri uri = null;
							// Picked from the Google Photos gallery
							if (encodedPath
									.startsWith("content://com.google.android.apps.photos.content"))
							{
								uri = Uri.parse(encodedPath);
								stringUri = uri.toString();
								intent.putExtra("hasExternalURI", true);
							} else {
								uri = Uri.parse(decodedPath);
								intent.putExtra("hasExternalURI", false);
								stringUri = uri.toString();
							}
						}

						intent.putExtra("stringUri", stringUri);
						// EditImageActivity reports back under 101, the same code the online
						// search uses, so both end in the cover-decoding branch.
						startActivityForResult(intent, 101);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				break;
			case 101:
				if (resultCode == RESULT_OK) {
					try {
						Uri resultUri = null;
						String path = null;
						if (data.hasExtra("resultUri"))
							path = data.getStringExtra("resultUri");
						if (path != null)
							try {
								resultUri = Uri.parse(path);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						if (resultUri != null) {
							// try-with-resources closes the stream even when decoding fails.
							// decodeStream returns null for unreadable data, which leaves the old
							// preview and coverArtChanged as they were.
							try (InputStream in = getContentResolver().openInputStream(resultUri)) {
								coverArtBitmap = BitmapFactory.decodeStream(in);
							}
							if (coverArtBitmap != null) {
								coverArtImage.setImageBitmap(coverArtBitmap);
								coverArtImage.setAdjustViewBounds(true);
								// Growing the view to full size also hides the "add cover" hint;
								// see setCoverArtSize.
								setCoverArtSize(true);
								coverArtChanged = true;
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 103:
				data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				data.getStringExtra("INAPP_DATA_SIGNATURE");
				// On success the purchase JSON is parsed, and then the pro flag is stored in
				// preferences and in AppState. Malformed JSON is only logged, so no pro state is
				// set.
				if (resultCode == RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						jo.getString("productId");
						MusicaStorage musicaStorage = new MusicaStorage(context);
						musicaStorage.putBooleanPref("IS_PRO_VERSION", true);
						AppState.setPermitted(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (resultCode == RESULT_OK) {
					new AlertDialog.Builder(context).setMessage(R.string.order_canceled)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {

								}
							}).show();

				}
				break;
			case 204:
				// 204 is the crop library's error result code. The error is only logged.
				Exception error = CropImage.getActivityResult(data).getError();
				Log.e(logTag, error.getMessage());
				break;
		}
	}

	/**
	 * With unsaved edits, a dialog offers three choices: Yes saves (the activity then closes
	 * through the result broadcast), Cancel stays on the form, and No leaves without saving.
	 * Without edits it leaves directly.
	 */
	@Override
	public void onBackPressed() {
		if(hasUnsavedChanges)
			new AlertDialog.Builder(context).setMessage(R.string.unsaved_tags_exit_alert)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							saveTags();
						}
					}).setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					exitWithoutSaving();
				}
			}).show();
		else
			exitWithoutSaving();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Setup order matters: AppState is read before views are bound because bindViews uses the file
	 * count. populateViews runs only with a current song, and the text watcher is attached last so
	 * programmatic filling does not mark the form dirty. An empty file list finishes the activity
	 * after setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.applyOrientation(this);
		this.context = this;
		MobileAds.initialize(context.getApplicationContext(), context.getString(R.string.ad_app_id));
		tagData = AppState.getCurrentSong();
		files = AppState.getMusicFiles();
		setContentView(R.layout.activity_tag_editor);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		scrollView = findViewById(R.id.scrollView);
		bindViews();
		setupListeners();
		if (tagData != null)
			populateViews();
		adView = findViewById(R.id.adView);
		// Pro users (AppState.getPermitted()) get no banner and no interstitial setup.
		if (AppState.getPermitted()) {
			adView.setVisibility(View.GONE);
		} else {
			ViewUtils.loadAd(context, adView);
		}
		interstitialAd = new InterstitialAd(context);

		if (!AppState.getPermitted()) {
			interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial));
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				// Closing the interstitial preloads the next one and then closes the editor with
				// RESULT_OK.
				@Override
				public void onAdClosed() {
					loadInterstitialAd();
					setResult(Activity.RESULT_OK);
					finish();
				}

			});
			loadInterstitialAd();
		}
		// The billing helper's connection is bound here and unbound in onDestroy. Bind failures
		// are only logged.
		billingConnection = new InAppBillingHelper(this);
		try {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, billingConnection.serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		addTextWatcher(textChangeWatcher);
		if(files == null || files.size() == 0)
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_tag_editor, menu);
		return true;
	}

	/**
	 * Releases the tag service binding only if saveTags made one, then the billing binding.
	 * Exceptions from unbinding are logged so teardown continues.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (serviceBound)
				context.unbindService(serviceConnection);
			if (billingConnection != null)
				unbindService(billingConnection.serviceConnection);
			addTextWatcher(null);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// canSave is reset before any action, so a failed earlier validation does not block a new
		// save.
		canSave = true;
		switch (item.getItemId()) {
			// The toolbar's up arrow goes through the same unsaved-changes check as the back key.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
				saveTags();
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Pairs with the registration in onResume, so the finish broadcast is handled only while
		// the editor is in the foreground.
		unregisterReceiver(resultReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		IntentFilter resultFilter = new IntentFilter("TagOperationFinished");
		context.registerReceiver(resultReceiver, resultFilter);
	}

	/**
	 * Titles go to the toolbar installed as the action bar in onCreate, so this must not be called
	 * before onCreate sets toolbar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		toolbar.setTitle(title);
	}

	/**
	 * Clears the shared current song, so a later editor session does not reuse it, and reports
	 * RESULT_CANCELED.
	 */
	private void exitWithoutSaving() {
		AppState.setCurrentSong(null);

		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Returns the distinct artist names from the external media store for the artist autocomplete.
	 * Column 1 is ARTIST, and the HashSet drops duplicates. An empty cursor starts after the last
	 * row, so the loop never runs; an exception leaves the set with whatever was read so far.
	 */
	private Set<String> loadArtistNames() {
		Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		Set<String> artists = new HashSet<String>();
		try {
			Cursor c = managedQuery(uri, new String[] {
					MediaStore.Audio.Artists.ARTIST_KEY,
					MediaStore.Audio.Artists.ARTIST }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				artists.add(c.getString(1));
				c.moveToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return artists;
	}

	/**
	 * Same pattern as loadArtistNames for genre names, with column 1 being NAME. The result feeds
	 * the custom-genre autocomplete.
	 */
	private Set<String> loadGenreNames() {
		Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		Set<String> genres = new HashSet<String>();
		try {
			Cursor c = managedQuery(uri, new String[] {
					MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME },
					null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				genres.add(c.getString(1));
				c.moveToNext();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return genres;
	}

	/**
	 * Wires the option checkboxes, the custom-genre toggle, the cover-art popup and the scroll
	 * view. Four options (title from file name, add, edit and remove counter) are mutually
	 * exclusive: checking one unchecks and disables the other filename options, and unchecking it
	 * re-enables them while keeping their current checked state.
	 */
	private void setupListeners() {

		removeCommonCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// A new layout and radio group are made on every toggle, and the selection is
				// cleared each time. The radio list is built only when the scroll view is still
				// empty, which prevents a second copy on repeated checks.
				commonStringsLayout = new LinearLayout(context);

				final RadioGroup radioGroup = new RadioGroup(context);
				radioGroup.setLayoutParams(new RadioGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				radioGroup.setOrientation(LinearLayout.VERTICAL);
				selectedCommonString = null;
				if (isChecked) {
					if (scrollView.getChildCount() == 0) {
						List<String> commonStrings;
						// Candidates come from the common substrings of the file names in
						// AppState. With none found, the box is unchecked again, which runs the
						// else branch and hides the empty container.
						commonStrings = StringUtils
								.mostCommonSubstrings(AppState.getMusicFileNames());
						if (commonStrings != null && commonStrings.size() > 0) {
							commonStringsLayout.setOrientation(LinearLayout.VERTICAL);
							for (int i = 0; i < commonStrings.size(); i++) {
								final RadioButton radioButton = new RadioButton(
										context);
								radioButton.setTextColor(Color.BLACK);
								radioButton.setText(commonStrings.get(i));
								radioButton
										.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

											@Override
											public void onCheckedChanged(
													CompoundButton buttonView,
													boolean isChecked) {
												// Radio buttons share one group, so checking one
												// unchecks the previous one first; this
												// null-then-set order leaves the newly checked text
												// selected.
												if (isChecked) {
													selectedCommonString = radioButton
															.getText()
															.toString();
												} else {
													selectedCommonString = null;
												}

											}
										});
								radioGroup.addView(radioButton);
							}
							commonStringsLayout.addView(radioGroup);
							scrollView.addView(commonStringsLayout);
							commonStringsContainer.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(context, "No common string", Toast.LENGTH_SHORT).show();
							removeCommonCheckBox.setChecked(false);
						}

					}
				} else {
					// Removing the views empties the scroll view, so the next check rebuilds the
					// list from the current file names.
					commonStringsContainer.setVisibility(View.GONE);
					scrollView.removeAllViews();
				}
			}
		});

		customGenreCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override

					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

						// Only one genre input is visible at a time, and saveTags reads the same
						// checkbox to choose which one to use.
						if (isChecked) {
							customGenreContainer.setVisibility(View.VISIBLE);
							genreSpinnerContainer.setVisibility(View.GONE);
						} else {
							customGenreContainer.setVisibility(View.GONE);
							genreSpinnerContainer.setVisibility(View.VISIBLE);
						}
					}
				});

		coverArtLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, coverArtImage);
				// Popup item ids 1, 2 and 3 map to online search, gallery pick (request 100) and
				// removal in the click handler below.
				popupMenu.getMenu().add(Menu.NONE, 1, 0,
						getString(R.string.popup1));
				popupMenu.getMenu().add(Menu.NONE, 2, 0, R.string.popup2);
				popupMenu.getMenu().add(Menu.NONE, 3, 0, R.string.popup3);
				popupMenu.show();
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == 1) {
							openOnlineCoverSearch();
						} else if (item.getItemId() == 2) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, 100);

						} else if (item.getItemId() == 3) {
							// Removal clears the preview and bitmap but sets coverArtChanged, so
							// saveTags still asks the writer to write artwork, now with no image.
							coverArtImage.setImageBitmap(null);
							setCoverArtSize(false);
							coverArtBitmap = null;
							coverArtChanged = true;
						}
						return true;
					}

				});
			}
		});

		title4mFileCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Deriving the title from the file name empties and locks the title box.
						// Unchecking restores the loaded title, which the text watcher counts as
						// an edit.
						if (isChecked) {
							titleInput.setText("");
							titleInput.setEnabled(false);
							//disable existing operations
							setCheckBoxState(removeCommonCheckBox, false, false);
							setCheckBoxState(addCommonCheckBox, false, false);
							setCheckBoxState(editCommonCheckBox, false, false);
							setCheckBoxState(removeCounterCheckBox, false, false);
						} else {
							titleInput.setText(tagData.getTitle());
							titleInput.setEnabled(true);
							//enable existing operations
							setCheckBoxState(removeCommonCheckBox, true, removeCommonCheckBox.isChecked());
							setCheckBoxState(addCommonCheckBox, true, addCommonCheckBox.isChecked());
							setCheckBoxState(editCommonCheckBox, true, editCommonCheckBox.isChecked());
							setCheckBoxState(removeCounterCheckBox, true, removeCounterCheckBox.isChecked());
						}
					}
				});

		addCommonCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

						if (isChecked) {
							addCommonContainer.setVisibility(View.VISIBLE);
							// disable existing operations
							setCheckBoxState(removeCommonCheckBox, false, false);
							setCheckBoxState(title4mFileCheckBox, false, false);
							setCheckBoxState(editCommonCheckBox, false, false);
							setCheckBoxState(removeCounterCheckBox, false, false);

						} else {
							addCommonContainer.setVisibility(View.GONE);
							// enable existing operations
							setCheckBoxState(removeCommonCheckBox, true, removeCommonCheckBox.isChecked());
							setCheckBoxState(title4mFileCheckBox, true, title4mFileCheckBox.isChecked());
							setCheckBoxState(editCommonCheckBox, true, editCommonCheckBox.isChecked());
							setCheckBoxState(removeCounterCheckBox, true, removeCounterCheckBox.isChecked());
						}

					}
				});

		editCommonCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						if (isChecked) {
							editCommonContainer.setVisibility(View.VISIBLE);
							// disable existing operations
							setCheckBoxState(removeCommonCheckBox, false, false);
							setCheckBoxState(title4mFileCheckBox, false, false);
							setCheckBoxState(addCommonCheckBox, false, false);
							setCheckBoxState(removeCounterCheckBox, false, false);

						} else {
							editCommonContainer.setVisibility(View.GONE);
							// enable existing operations
							setCheckBoxState(removeCommonCheckBox, true, removeCommonCheckBox.isChecked());
							setCheckBoxState(title4mFileCheckBox, true, title4mFileCheckBox.isChecked());
							setCheckBoxState(addCommonCheckBox, true, addCommonCheckBox.isChecked());
							setCheckBoxState(removeCounterCheckBox, true, removeCounterCheckBox.isChecked());
						}

					}
				});

		removeCounterCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

						if (isChecked) {
							// disable existing operations
							setCheckBoxState(removeCommonCheckBox, false, false);
							setCheckBoxState(title4mFileCheckBox, false, false);
							setCheckBoxState(addCommonCheckBox, false, false);
							setCheckBoxState(editCommonCheckBox, false, false);
						} else {
							// enable existing operations
							setCheckBoxState(removeCommonCheckBox, true, removeCommonCheckBox.isChecked());
							setCheckBoxState(title4mFileCheckBox, true, title4mFileCheckBox.isChecked());
							setCheckBoxState(addCommonCheckBox, true, addCommonCheckBox.isChecked());
							setCheckBoxState(editCommonCheckBox, true, editCommonCheckBox.isChecked());

						}

					}
				});

		// Stops the parent from taking the touch stream, so the nested common-string list can
		// scroll by itself. Returning false lets the scroll view still handle the event.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				scrollView.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	/**
	 * Finds every view, builds the genre spinner list and autocomplete adapters, and shows either
	 * single-file or multi-file controls according to the size of files. It must run before
	 * setupListeners and populateViews, which use these fields.
	 */
	private void bindViews() {
		coverArtImage = findViewById(R.id.coverArtImageView);
		titleInput = findViewById(R.id.titleEditText);
		albumInput = findViewById(R.id.albumEditText);
		yearInput = findViewById(R.id.yearEditText);
		genreSpinner = findViewById(R.id.genreSpinner);
		trackNoInput = findViewById(R.id.trackNoEditText);
		composerInput = findViewById(R.id.composerEditText);
		djMixerInput = findViewById(R.id.djMixerEditText);
		commentInput = findViewById(R.id.commentEditText);
		artistInput = findViewById(R.id.artistAutocompleteTextView);
		customGenreInput = findViewById(R.id.customGenreAutocompleteTextView);
		// /options layout
		filePathLabel = findViewById(R.id.filePathLabelTextView);
		filePathText = findViewById(R.id.filePathTextView);
		commonStringsContainer = findViewById(R.id.optionalView3);
		commonStringsContainer.setVisibility(View.GONE);
		addCommonContainer = findViewById(R.id.optionalView4);
		editCommonContainer = findViewById(R.id.optionalView5);
		customGenreContainer = findViewById(R.id.optionalView2);
		genreSpinnerContainer = findViewById(R.id.optionalView1);
		customGenreCheckBox = findViewById(R.id.customGenreCheckBox);
		removeCommonCheckBox = findViewById(R.id.removeCommonCheckBox);
		addCommonCheckBox = findViewById(R.id.addCommonCheckBox);
		editCommonCheckBox = findViewById(R.id.editCommonCheckBox);
		coverArtLayout = findViewById(R.id.coverArtLayout);

		String[] genreArray;

		genreArray = getResources().getStringArray(R.array.genre_array);

		// The placeholder entry uses position -1 so it cannot be confused with a real genre.
		// saveTags recognizes it by its text when it is still selected.
		NamedItem namedItem = new NamedItem();
		namedItem.setPosition(-1);
		namedItem.setName(getString(R.string.select_genre_default_selection));
		genreItems = new ArrayList<>();
		genreItems.add(namedItem);
		NamedItem genreItem;
		for (int i = 0; i < genreArray.length; i++) {
			genreItem = new NamedItem();
			genreItem.setPosition(i);
			genreItem.setName(genreArray[i]);
			genreItems.add(genreItem);
		}
		ArrayAdapter<NamedItem> adapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_dropdown_item,
				genreItems);
		genreSpinner.setAdapter(adapter);

		substringInput = findViewById(R.id.substringET);
		positionSpinner = findViewById(R.id.positionSpinner);
		oldStringInput = findViewById(R.id.oldET);
		newStringInput = findViewById(R.id.newET);
		removeCounterCheckBox = findViewById(R.id.removeCounterCheckbox);
		title4mFileCheckBox = findViewById(R.id.title4mfileRB);
		// /options layout

		Set<String> genres = this.loadGenreNames();
		// Autocomplete adapters are attached only when the media store returned at least one name,
		// so with an empty library the fields act as plain text boxes.
		if (genres != null && genres.size() > 0) {
			List<String> resultSet = new ArrayList<String>(genres);
			if (resultSet.size() > 0) {
				ArrayAdapter<String> customGenreInputAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, resultSet);
				customGenreInput.setAdapter(customGenreInputAdapter);
			}
		}

		Set<String> artists = this.loadArtistNames();
		if (artists != null && artists.size() > 0) {
			List<String> resultSet = new ArrayList<String>(artists);
			if (resultSet.size() > 0) {
				// should now display dropdown when start entering text
				ArrayAdapter<String> artistInputAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, resultSet);
				artistInput.setAdapter(artistInputAdapter);
			}
		}

		/* Display file path only when a single song is selected */
		if (files != null) {
			// With several files the title and path are hidden because they differ per file. With
			// one file the three common-string options are hidden instead, since they work across
			// a set of file names.
			if (files.size() > 1) {
				findViewById(R.id.titleRow).setVisibility(View.GONE);
				filePathText.setVisibility(View.GONE);
				filePathLabel.setVisibility(View.GONE);
			} else {
				removeCommonCheckBox.setVisibility(View.GONE);
				addCommonCheckBox.setVisibility(View.GONE);
				editCommonCheckBox.setVisibility(View.GONE);
				if (files.size() > 0) {
					File file = files.get(0);
					filePathText.setText(file.getAbsolutePath());
				}
			}
		}

	}

	/**
	 * Copies tagData into the form and records the original values that saveTags compares against.
	 * Fields whose value is the placeholder show the placeholder and leave their original unset,
	 * while year and track number are always recorded as loaded.
	 */
	private void populateViews() {
		titleInput.setText(tagData.getTitle());
		differsText = getString(R.string.differs);
		boolean isGenreExistingInList = false;

		try {
			// The loaded genre is matched against each entry's toString(), the same text the
			// ArrayAdapter displays. A match selects that spinner index, and no match switches to
			// the custom genre box.
			for (int i = 0; i < genreItems.size(); i++) {
				NamedItem item = genreItems.get(i);
				if (tagData.getGenre() != null && tagData.getGenre().length() > 0) {
					if (tagData.getGenre().equals(item.toString())) {
						isGenreExistingInList = true;
						customGenreCheckBox.setChecked(false);
						genreSpinner.setSelection(i);
						break;
					}
				}
			}
			if (!isGenreExistingInList) {
				customGenreCheckBox.setChecked(true);

				// A genre outside the list is shown as custom text. The placeholder is kept so
				// that saveTags skips the genre for mixed selections.
				if (!tagData.getGenre().equalsIgnoreCase(differsText)) {// Genre existing in file
					customGenreInput.setText(tagData.getGenre());
				} else {
					customGenreInput.setText("");
					customGenreInput.setText(differsText);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!tagData.getArtist().equalsIgnoreCase(differsText)) {
			artistInput.setText(tagData.getArtist());
			originalArtist = tagData.getArtist();
		}
		else
			artistInput.setText(differsText);
		if (!tagData.getAlbum().equalsIgnoreCase(differsText)) {
			albumInput.setText(tagData.getAlbum());
			originalAlbum = tagData.getAlbum();
		}
		else
			albumInput.setText(differsText);
		String year = tagData.getYear();
		yearInput.setText(year);
		originalYear = year;
		String trackNo = tagData.getAlbumArtist();
		trackNoInput.setText(trackNo);
		originalTrackNo = trackNo;
		if (tagData.getComposer() != null && !tagData.getComposer().equalsIgnoreCase(differsText)) {
			composerInput.setText(tagData.getComposer());
			originalComposer = tagData.getComposer();
		}
		else
			composerInput.setText(differsText);
		if (tagData.getLyrics() != null && !tagData.getLyrics().equalsIgnoreCase(differsText)) {
			djMixerInput.setText(tagData.getLyrics());
			originalDjMixer = tagData.getLyrics();
		}
		else
			djMixerInput.setText(differsText);
		if (tagData.getTrackNumber() != null && !tagData.getTrackNumber().equalsIgnoreCase(differsText)) {
			commentInput.setText(tagData.getTrackNumber());
			originalComment = tagData.getTrackNumber();
		}
		else
			commentInput.setText(differsText);
		// The view size follows whether a loaded cover exists; see setCoverArtSize.
		coverArtImage.setImageBitmap(tagData.getCover());
		coverArtImage.setAdjustViewBounds(true);
		setCoverArtSize((tagData.getCover() != null? true: false));
	}

	/**
	 * Request new ad only for interstitial
	 */
	private void loadInterstitialAd() {
		AdRequest request = new AdRequest.Builder().build();
		interstitialAd.loadAd(request);
	}

	@Override
	public void setTitle(int titleId) {
		toolbar.setTitle(titleId);
	}

	/**
	 * Converts the dp size to pixels and rounds to the nearest pixel. At density 2.0, 180 dp gives
	 * 2.0 * 180 + 0.5 = 360.5, truncated to 360 px, and 40 dp gives 80 px. The small size shows
	 * the "add cover" hint, while the full size hides it.
	 */
	private void setCoverArtSize(boolean hasCoverArt) {
		float devicePixelDensity = context.getResources().getDisplayMetrics().density;
		if (hasCoverArt) {
				findViewById(R.id.addCoverTextView).setVisibility(View.INVISIBLE);
			coverArtImage.getLayoutParams().width = (int) (devicePixelDensity * 180 + 0.5F);
			coverArtImage.getLayoutParams().height = (int) (devicePixelDensity * 180 + 0.5F);
		} else {
				findViewById(R.id.addCoverTextView).setVisibility(View.VISIBLE);
			coverArtImage.getLayoutParams().width = (int) (devicePixelDensity * 40 + 0.5F);
			coverArtImage.getLayoutParams().height = (int) (devicePixelDensity * 40 + 0.5F);
		}
	}

	/**
	 * Checked state is set before enabled state, so the target's own change listener runs while
	 * the box may still be enabled.
	 */
	private void setCheckBoxState(CheckBox v, boolean enabled, boolean checked) {
		v.setChecked(checked);
		v.setEnabled(enabled);
	}

	/**
	 * Attaches the given watcher to every text input whose edits should count as unsaved changes.
	 * The genre spinner and the option fields are not included.
	 */
	private void addTextWatcher(TextWatcher textChangeWatcher) {
		titleInput.addTextChangedListener(textChangeWatcher);
		artistInput.addTextChangedListener(textChangeWatcher);
		albumInput.addTextChangedListener(textChangeWatcher);
		yearInput.addTextChangedListener(textChangeWatcher);
		trackNoInput.addTextChangedListener(textChangeWatcher);
		composerInput.addTextChangedListener(textChangeWatcher);
		djMixerInput.addTextChangedListener(textChangeWatcher);
		commentInput.addTextChangedListener(textChangeWatcher);
		customGenreInput.addTextChangedListener(textChangeWatcher);
	}

	/**
	 * Looks up the DATA column for a content URI. It returns an empty string when the query has no
	 * row or throws, and it closes the cursor in every case.
	 */
	public String getPathFromUri(Uri contentUri, Activity activity) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = activity.getContentResolver().query(contentUri,
					proj, null, null, null);
			if (!cursor.moveToFirst()) {
				return "";
			} else {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				return cursor.getString(column_index);
			}
		} catch (Exception e) {
			return "";
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}

/*
 * Searches online for cover art matching the artist and album passed in the intent, shows the
 * images in a grid, and hands a tapped image to an editor screen. A SearchTask creates a
 * main-thread handler and then, on its worker thread, asks CoverArtLoader for image urls, passing
 * that handler along. The handler hides the progress bar and either shows the results (arg2 == 1,
 * with the list in obj) or offers a retry that starts a new SearchTask. The bitmap of a tapped
 * thumbnail is written as a PNG into app files, and after a media scan the editor is started with
 * that file's uri. The editor's result uri is passed back to this activity's caller.
 */
package com.music.library.manager.musicaf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.music.library.manager.musicaf.network.CoverArtLoader;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.CoverArtResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnlinePhotoSearchActivity extends AppCompatActivity {

    private Context context;
    /**
     * Read from the "searchKeyArtist" and "searchKeyAlbum" intent extras; either may be null or
     * empty.
     */
    private String artistKey;
    private String albumKey;
    private GridView gridView;
    private CoverArtAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The background search always posts to the handler created by this screen's most recent
     * SearchTask.
     */
    private Handler searchHandler;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.applyOrientation(this);
        setContentView(R.layout.online_photo_layout);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        gridView = findViewById(R.id.gridView);
        progressBar = findViewById(R.id.progressBar);
        // Starts with an empty adapter, so the grid is attached before any results arrive.
        adapter = new CoverArtAdapter(context, new ArrayList<>());
        gridView.setAdapter(adapter);

        artistKey = getIntent().getStringExtra("searchKeyArtist");
        albumKey = getIntent().getStringExtra("searchKeyAlbum");

        // For artist "A" and album "B" the toast reads "Searching with A,B"; with only one key
        // there is no comma, and with neither key only the prefix is shown.
        StringBuilder builder = new StringBuilder("Searching with ");
        boolean hasArtist = false;

        if(!TextUtils.isEmpty(artistKey)){
            builder.append(artistKey);
            hasArtist = true;
        }

        if(!TextUtils.isEmpty(albumKey)){
            if(hasArtist)
                builder.append(",");
            builder.append(albumKey);
        }
        
        Toast.makeText(context, builder.toString(), Toast.LENGTH_LONG).show();

        // Album first, then artist, matching strings[0] and strings[1] in doInBackground.
        new SearchTask().execute(albumKey, artistKey);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Any other menu item is reported as not handled.
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the toolbar set up in onCreate.
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }

    /**
     * Method to load the updated cover arts
     */
    private void showResults(List<CoverArtResult> result) {

        // Results replace the grid's adapter; a null or empty list only shows a toast and leaves
        // the current grid in place.
        if(result != null && result.size()>0) {
            adapter = new CoverArtAdapter(context, result);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }else{
            Toast.makeText(context, "Unable to load Cover Arts", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * AsyncTask that runs the cover art search in the background
     */
    class SearchTask extends AsyncTask<String,Integer,Boolean>{

        /**
         * Any exception from building or calling the loader is sent to the handler as a failure,
         * so the screen still leaves its loading state.
         */
        private void runSearch(String album, String artist, Handler lookupHandler) {
            try {
                CoverArtLoader loader = new CoverArtLoader(OnlinePhotoSearchActivity.this.context);
                loader.requestImageUrls(album, artist, lookupHandler);

            } catch (Exception e) {
                notifyError();
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Created in onPreExecute, which runs on the UI thread, so the handler is bound to the
            // main looper and handleMessage may touch views. Each new task replaces the field.
            searchHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    OnlinePhotoSearchActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    if (msg.arg2 == 1) {
                        // obj is cast to a list of results without a check.
                        List<CoverArtResult> list = (List) msg.obj;
                        OnlinePhotoSearchActivity.this.showResults(list);
                    } else {
                        OnlinePhotoSearchActivity.this.showRetryDialog();
                    }
                }
            };

            OnlinePhotoSearchActivity.this.setProgressBarIndeterminateVisibility(true);
        }

        private void notifyError() {
            // arg2 == 1 marks success; any other value shows the retry dialog
            if (searchHandler != null) {
                // Message.obtain takes a message from the shared pool instead of allocating one.
                Message msg = Message.obtain();
                msg.arg2 = 2;
                searchHandler.sendMessage(msg);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Always returns true; the outcome reaches the UI only through the handler, since no
            // onPostExecute is defined.
            runSearch(strings[0], strings[1], searchHandler);
            return true;

        }
    }

    /**
     * Alert dialog to retry
     */
    private void showRetryDialog() {

        // Skipped once the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (!isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.problem_fetching_coverart)
                    .setNegativeButton(context.getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton(context.getString(R.string.btn_retry),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Retry shows the progress bar again and runs a new task with
                                    // the same keys, which installs a new handler.
                                    progressBar.setVisibility(View.VISIBLE);

                                    new SearchTask().execute(albumKey, artistKey);

                                }
                            })
                    .show();
        }
    }

    /**
     * Adapter for loading the online cover arts from links using Universal Image Loader library
     */
    public class CoverArtAdapter extends BaseAdapter {

        Context context;
        List<String> urls;
        ImageLoaderConfiguration loaderConfig;
        DisplayImageOptions displayOptions;
        ImageLoader imageLoader;

        public CoverArtAdapter(Context context, List<CoverArtResult> resultList) {
            this.context = context;

            // Urls from every result are flattened into one list that backs the grid.
            this.urls = new ArrayList<>();

            if (resultList != null) {
                for (CoverArtResult result : resultList) {
                    // Results whose url list is null or empty are skipped.
                    if (result.getCoverArtUrls() != null && result.getCoverArtUrls().size() > 0) {
                        urls.addAll(result.getCoverArtUrls());
                        //Removing empty urls from the list, if any
                        urls.removeAll(Collections.singleton(""));
                    }
                }
            }

            // Built for each adapter, but used only if the shared loader is not yet initialized.
            loaderConfig = new ImageLoaderConfiguration.Builder(context).build();

            // A placeholder is shown while loading and an error image for an empty uri or a
            // failure. Images are cached in memory and on disc, and RGB_565 uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_app_icon_flat_gray_512_loading)
                    .showImageForEmptyUri(R.drawable.ic_app_icon_flat_gray_512_error)
                    .showImageOnFail(R.drawable.ic_app_icon_flat_gray_512_error)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            imageLoader = ImageLoader.getInstance();

        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int i) {
            return urls.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // A row is inflated only when no recycled view is given; its holder is stored as the
            // view's tag and read back on reuse.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.cover_art_thumb_row, null);

                holder = new ViewHolder();
                holder.thumbnail = view.findViewById(R.id.coverArtImageViewThumb);

                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            String uri = getItem(position).toString();

            // Entries starting with "Source" keep their grid cell but show an invisible thumbnail
            // and get no click listener.
            if(!uri.startsWith("Source")){

                holder.thumbnail.setVisibility(View.VISIBLE);

                // ImageLoader is a process-wide singleton, so the first adapter to display an
                // image initializes it and later ones skip this.
                if(!imageLoader.isInited()){
                    imageLoader.init(loaderConfig);
                }

                imageLoader.displayImage(uri,holder.thumbnail,displayOptions);

                // A new listener is set on every bind, replacing the one left from a recycled
                // row's earlier item.
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {

                    // Holds the saved file's uri for the scan callback below.
                    Uri fileUri = null;

                    @Override
                    public void onClick(View view) {
                        // Saves the bitmap the thumbnail is currently showing, not a fresh
                        // download.
                        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();

                        try {
                            // The name is based on the current time in milliseconds, so later taps
                            // write separate files; the name has no extension.
                            String fileName = "coverart_" + System.currentTimeMillis();
                            File imageFile = new File(getFilesDir(), fileName);

                            // try-with-resources closes the stream even if compress throws; PNG is
                            // lossless, so the quality value of 100 does not change the output.
                            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // saving bitmap to file
                            }

                            fileUri = Uri.fromFile(imageFile);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return; // nothing saved, so nothing to open in the editor
                        }
                        
                        //scanning the public Pictures directory, then opening the saved file in the editor
                        MediaScannerConnection.scanFile(context, new String[]{
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES).getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {

                                        // fileUri was assigned before the scan started, so it is
                                        // set here; the callback's own path and uri arguments are
                                        // not used.
                                        String uriString = fileUri.toString();

                                        Intent intent = new Intent(context,
                                                EditImageActivity.class);
                                        intent.putExtra("stringUri", uriString);
                                        // Request code 101 is the one checked in onActivityResult.
                                        startActivityForResult(intent, 101);

                                    }
                                });
                    }
                });
            }else
                holder.thumbnail.setVisibility(View.INVISIBLE);

            return view;
        }

        class ViewHolder {
            ImageView thumbnail;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the editor request is forwarded, with the "resultUri" extra or null
        // when it is absent; any other result leaves this screen open.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK, new Intent()
                        .putExtra("resultUri", data.hasExtra("resultUri") ? data.getStringExtra("resultUri") : null));
                finish();
            }
        }
    }

}

/*
 * Browses storage folders for audio files and queues a picked audio file for playback.
 * FileListTask lists a folder off the UI thread, records it in currentDirectory, the static
 * currentPath, AppState and a saved preference, then swaps the listing into the adapter and
 * restores any scroll position saved for that folder. onCreateView picks a start folder from
 * AppState, then the saved preference, then external storage, and shows one row per storage volume
 * (showDisks) when that folder has nothing to list. Opening a subfolder saves the scroll position
 * of the folder being left, and navigateUp drops it again.
 */
package com.music.library.manager.musicaf;

import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.music.library.manager.musicaf.adapter.FileListAdapter;
import com.music.library.manager.musicaf.callback.Refreshable;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.ViewUtils;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserFragment extends Fragment implements SelectionListener {

    private Context context;
    /**
     * Static map keyed by folder path that outlives views. An entry is added when leaving a folder
     * for a subfolder and removed when navigating up out of it.
     */
    private static Map<String, ScrollPosition> scrollPositions = new HashMap<>();
    private String currentDirectory;
    private View rootView;
    private static MainFragment selectionListener;
    /**
     * Set from FileUtils.getPrimaryStoragePath. In navigateUp, its parent folder is one of the
     * points where browsing switches to the disk rows.
     */
    private String rootPath;
    private String externalStoragePath;
    private MusicaStorage storageHelper;

    private ListView listView;
    private TextView pathTextView;
    private ViewGroup upButtonLayout;
    private FileListAdapter adapter;
    private  ViewGroup disksLayout;
    private View filesListLayout;
    /**
     * Holds the first visible row index and that row's top offset in pixels, the pair that
     * setSelectionFromTop takes back.
     */
    class ScrollPosition {
        int firstVisiblePosition = 0;
        int offsetTop = 0;
    }

    private View emptyView;
    /**
     * Static and written by FileListTask on its background thread. onItemSelected uses it as the
     * key of the folder being left, and navigateUp uses it as the starting point for the parent
     * folder.
     */
    public static String currentPath;

    /**
     * Selects every item and turns multi-select on, but only when the adapter reports an empty
     * selection list.
     */
    private void selectAll () {
        if(adapter != null && adapter.getSelectedFiles() != null && adapter.getSelectedFiles().size() <= 0) {
            adapter.selectAll();
            adapter.multiSelect = true;
        }
    }
    /**
     * Static and shared by every getInstance call, so the adapter and current folder survive
     * between views.
     */
    private static FileBrowserFragment instance;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public FileBrowserFragment() {
        // This is only a default; onCreateView chooses the start folder again.
        this.externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        currentDirectory = externalStoragePath;

    }

    /**
     * Before onCreateView, pathTextView is still null; the resulting exception is caught and
     * printed.
     */
    public void updatePathLabel()
    {
        try {

            pathTextView.setText(currentDirectory);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the selection and turns both the selection state and multi-select off.
     */
    public void clearAdapterSelection() {

        if(adapter != null) {

            adapter.clearSelection();
            adapter.setSelectionActive(false);
            adapter.multiSelect = false;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Recreates the map if it is null, then removes the entry; a missing key is ignored.
     */
    private void removeScrollPosition(String key) {
        if(scrollPositions == null) {
            scrollPositions = new HashMap<>();
        }
        scrollPositions.remove(key);
    }

    /**
     * The offset comes from the first child view's top, or 0 when the list has no children. For
     * example, row 12 scrolled 30 px past the top is saved as (12, -30).
     */
    private void saveScrollPosition(String key) {

        if(scrollPositions == null) {
            scrollPositions = new HashMap<>();
        }

        ScrollPosition scrollPosition = new ScrollPosition();

        scrollPosition.firstVisiblePosition = listView.getFirstVisiblePosition();
        final View itemView = listView.getChildAt(0);
        scrollPosition.offsetTop = itemView == null ? 0 : itemView.getTop();
        scrollPositions.put(key, scrollPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the disk rows from scratch on each call, one per storage directory, with 10 dp
     * margins on the sides and top. It then shows the disk layout over the file list.
     */
    private void showDisks() {
        List<String> availableDisks = FileUtils.getStorageDirectories(context);
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        disksLayout.removeAllViews();

        for(String path : availableDisks) {
            View rowView = inflater.inflate(R.layout.disk_layout, null);
            TextView diskName = rowView.findViewById(R.id.diskName);
            ImageView diskIconImageView = rowView.findViewById(R.id.diskIconImageView);
            diskName.setText(path);

            LinearLayout.LayoutParams layoutParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            int margin10 = ViewUtils.dpToPx(10);

            layoutParams.setMargins(margin10, margin10, margin10, 0);

            rowView.setLayoutParams(layoutParams);

            disksLayout.addView(rowView);
            rowView.setTag(path);

            diskIconImageView.setImageResource(R.drawable.ic_sd_card);

            // Paths under /storage get the SD card icon; any other path gets the internal memory
            // icon.
            if(path.startsWith("/storage")) {
                diskIconImageView.setImageResource(R.drawable.ic_sd_card);
            }
            else {
                diskIconImageView.setImageResource(R.drawable.ic_internal_memory);
            }

            diskIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Open the disk only if it has something to list

                    String targetPath = v.getTag().toString();

                    // A disk opens only if listAudioFiles returns at least one entry for it;
                    // otherwise the tap does nothing.
                    List<File> files = FileUtils.listAudioFiles(targetPath);

                    if(files != null && files.size() > 0) {

                        loadDirectory(targetPath);
                    }
                }
            });
        }

        disksLayout.setVisibility(View.VISIBLE);
        filesListLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Creates the fragment once. Each call overwrites its context and the static listener that
     * every listing passes to the adapter.
     */
    public static FileBrowserFragment getInstance(Context context, MainFragment listener) {
        if(instance == null) {
            instance = new FileBrowserFragment();
        }
                instance.context = context;
        selectionListener = listener;

                return instance;
    }

    private void loadDirectory(String absolutePath) {

        // Each call starts a new FileListTask; several calls in a row run separate tasks.
        new FileListTask().execute(absolutePath);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onItemSelected(View selectedView) {

        String absolutePath = selectedView.getTag(R.integer.selection_path).toString();

        File file = new File(absolutePath);

        // Only a folder with at least one entry opens. An empty or unreadable folder falls through
        // to the audio-file check below.
        if(file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0) {


            // The key is the folder being left, so returning to it later restores this position.
            saveScrollPosition(currentPath);

            loadDirectory(absolutePath);


            // If the selected file is a folder, clear previous selection
            clearAdapterSelection();

            adapter.multiSelect = false;

        }
        else {

            if(FileUtils.isAudioFile(absolutePath)) {

                // Static and built once, with the Looper of the thread that first gets here. Its
                // message handling reads the context of the fragment that built it.
                if(handler == null) {
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {

                            Track track = (Track)message.obj;

                            // A track whose duration is zero or less shows an error toast instead
                            // of being queued.
                            if(track.getMetadata().getDuration() <= 0L) {
                                Toast.makeText(context, R.string.str_error_in_file, Toast.LENGTH_LONG).show();

                            }
                            else {
                                PlaybackQueue.getInstance(context.getApplicationContext()).addSong(track, true);
                            }
                        }
                    };
                }


                // handleMessage expects message.obj to be a Track. The Track built here is not
                // kept by this method.
                new Track(file, handler);
            }
        }

        listView.setTextFilterEnabled(true);
    }

    static Handler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        this.context = getActivity();

        MobileAds.initialize(this.context.getApplicationContext(), context.getString(R.string.ad_app_id));

        try{
            // Class.forName initialises the AsyncTask class on this thread before any FileListTask
            // is created. Anything thrown is ignored.
            Class.forName("android.os.AsyncTask");
        }catch(Throwable ignore) {

        }
        storageHelper = new MusicaStorage(context);

        listView = view.findViewById(R.id.filesList);
        listView.setNestedScrollingEnabled(true);
        upButtonLayout = view.findViewById(R.id.upButtonLayout);
        pathTextView = upButtonLayout.findViewById(R.id.filePathTextView);
        emptyView = view.findViewById(R.id.emptyFolderLayout);
        emptyView.setVisibility(View.INVISIBLE);



        disksLayout = view.findViewById(R.id.availableDisksLayout);
        filesListLayout = view.findViewById(R.id.filesListLayout);


        // Start-folder order is AppState first, then the last saved path, then the external
        // storage root. For example, with no AppState folder and no saved preference, the external
        // storage path is used.
        currentDirectory = AppState.getCurrentFolder();

        if(TextUtils.isEmpty(currentDirectory)) {

            currentDirectory = storageHelper.getStringPref(AppState.lastPathKey);

            File externalStorage = Environment.getExternalStorageDirectory();

            if(TextUtils.isEmpty(currentDirectory) && externalStorage != null) {
                currentDirectory = externalStorage.getAbsolutePath();
            }
        }

        if (!TextUtils.isEmpty(currentDirectory)) {
            File lastDir = new File(currentDirectory);
            // A folder is listed only if it exists and has at least one entry. Otherwise the disk
            // rows are shown instead.
            if (lastDir.isDirectory()&&lastDir.list()!=null&&lastDir.list().length>0) {
                loadDirectory(currentDirectory);
            }
            else {
                showDisks();
            }
        } else {
            showDisks();
        }

        // rootView is assigned only at the end of this method, so this runs only when an earlier
        // view existed. The old adapter is shown at once until the FileListTask started above
        // replaces its contents.
        if (rootView != null && adapter != null) {
            listView.setAdapter(adapter);
            adapter.setQueueListener(selectionListener);
            adapter.notifyDataSetChanged();


        }

        upButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp(v);
            }
        });

        rootPath = FileUtils.getPrimaryStoragePath(context);

        this.rootView = view;
        return view;

    }

    /**
     * Trace: if rootPath were /storage/emulated/0, checkPath is /storage/emulated. Going up from
     * /storage/emulated/0/Music opens /storage/emulated/0, while going up from /storage/emulated/0
     * reaches checkPath and shows the disks.
     */
    public void navigateUp(View v) {

        // Nothing happens when no folder has been listed yet, or when the current folder sits
        // directly under the file-system root, such as /sdcard.
        if (currentPath == null || currentPath.lastIndexOf("/") == 0) {

        }
        else {

            // Check if it goes beyond the realm of theSDCard
            String newPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            // rootPath must contain a slash; otherwise lastIndexOf returns -1 and substring
            // throws.
            String checkPath = rootPath.substring(0, rootPath.lastIndexOf("/"));
            if(newPath.equalsIgnoreCase("/mnt") || newPath.equalsIgnoreCase("/storage") || newPath.equalsIgnoreCase(checkPath)) {

                showDisks();



            }
            else {
                // The parent opens only if listAudioFiles finds something there; otherwise the
                // view stays where it is.
                List<File> files = FileUtils.listAudioFiles(newPath);
                if(files != null && files.size() > 0) {

                    // The folder being left loses its saved position, so entering it again starts
                    // at the top.
                    removeScrollPosition(currentPath);

                    loadDirectory(newPath);

                    clearAdapterSelection();

                    adapter.multiSelect = false;
                    // These fields are updated here at once, ahead of the task; FileListTask
                    // writes the same path again when it runs.
                    currentDirectory = newPath;

                    AppState.setCurrentFolder(currentDirectory);
                    storageHelper.putStringPref(AppState.lastPathKey, currentDirectory);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Acts as a toggle keyed on AppState.getMusicFiles(): when that list is non-empty the
        // selection is cleared, and when it is empty selectAll runs.
        if(item.getItemId() == R.id.action_file_select_all) {
            if(AppState.getMusicFiles().size() > 0) {
                clearAdapterSelection();

            }
            else {
                selectAll();
            }

            return true;
        }

        if(item.getItemId() == R.id.menu_refresh) {

            // Refresh clears the selection and the adapter's bitmap cache, then asks
            // FileUtils.scanMedia to rescan the current folder. Its Refreshable callback relists
            // the folder, and any exception from starting the scan is printed.
            clearAdapterSelection();

            if(adapter != null) {
                adapter.clearBitmapCache();
            }

            try{
                FileUtils.scanMedia(context, new File(currentDirectory), new Refreshable() {
                    @Override
                    public void onChanged() {
                        loadDirectory(currentDirectory);
                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * The files field is written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background write visible to the UI-thread callback.
     */
    class FileListTask  extends AsyncTask<String, Integer, Integer> {
        List<File> files;

        public FileListTask() {

        }

        @Override
        protected Integer doInBackground(String ... filePaths) {
            Integer returnCode = 0;

            String absolutePath = filePaths[0];

            files = FileUtils.listAudioFiles(absolutePath);

            if(files == null) {
                files = new ArrayList<File>();
            }

            // Drop folders that contain nothing
            for(int i=0; i<files.size(); i++) {
                File file = files.get(i);

                // A folder whose listFiles returns null (an unreadable folder) is kept in the
                // list.
                if(file != null && file.exists() && file.isDirectory() && file.listFiles() != null && file.listFiles().length <= 0) {
                    files.remove(file);
                    i--;
                }
            }

            // The path is recorded even when the listing is empty, but it is only stored in
            // AppState and the preference when the listing has entries.
            currentDirectory = absolutePath;

            FileBrowserFragment.currentPath = absolutePath;

            if(files.size() > 0) {
                AppState.setCurrentFolder(currentDirectory);
                storageHelper.putStringPref(AppState.lastPathKey, currentDirectory);
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            disksLayout.setVisibility(View.INVISIBLE);
            filesListLayout.setVisibility(View.VISIBLE);


            updatePathLabel();

            if(files.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                emptyView.setVisibility(View.INVISIBLE);
            }


            // The first listing builds the adapter; later listings swap in the new files and the
            // current ListView.
            if(adapter == null) {
                adapter = new FileListAdapter(context, listView, FileBrowserFragment.this,
                        R.layout.list_row, R.id.fileNameTextView, files);
            }
            else {
                adapter.setFiles(files);
                adapter.setListView(listView);
            }
            adapter.setQueueListener(selectionListener);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            adapter.setSelectionActive(false);


            // The scroll position is looked up by the folder that doInBackground just recorded. A
            // folder with no saved entry keeps the ListView's default position.
            ScrollPosition scrollPosition = scrollPositions.get(currentDirectory);
            if(scrollPosition != null) {
                try{
                    listView.setSelectionFromTop(scrollPosition.firstVisiblePosition, scrollPosition.offsetTop);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

}

/*
 * Hosts the library's four-page tab pager, its toolbar, an ad view and a bottom sheet that holds
 * the player controller. It registers with the shared PlaybackQueue in onCreateView and reacts in
 * onEvent by showing or hiding the player sheet and recomputing the pager's bottom padding.
 * Selection counts from onQueueEvent switch the toolbar between selection mode and its normal
 * look, and the options menu is rebuilt from the sheet state, AppState's file list and the
 * selected page. Menu actions start background tasks that turn AppState's selected files into
 * queue tracks or read their tags for the tag editor, whose result later clears every page's
 * selection. Setup is staggered: the pager is built 300 ms after the view and the player fragment
 * 500 ms after it, so a few methods check for null first.
 */
package com.music.library.manager.musicaf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.music.library.manager.musicaf.adapter.FileBrowserAdapter;
import com.music.library.manager.musicaf.adapter.FileListAdapter;
import com.music.library.manager.musicaf.adapter.SongListAdapter;
import com.music.library.manager.musicaf.adapter.SongsAdapter;
import com.music.library.manager.musicaf.adapter.TabPagerAdapter;
import com.music.library.manager.musicaf.customview.SlidingTabLayout;
import com.music.library.manager.musicaf.callback.QueueEventListener;
import com.music.library.manager.musicaf.callback.SongChangeListener;
import com.music.library.manager.musicaf.callback.Tagged;
import com.music.library.manager.musicaf.core.AppState;
import com.music.library.manager.musicaf.core.PlaybackQueue;
import com.music.library.manager.musicaf.core.Song;
import com.music.library.manager.musicaf.core.Track;
import com.music.library.manager.musicaf.media.FileUtils;
import com.music.library.manager.musicaf.media.MusicaStorage;
import com.music.library.manager.musicaf.media.StorageChecks;
import com.music.library.manager.musicaf.media.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainFragment extends Fragment implements SongChangeListener, QueueEventListener, Tagged {
    private Context context;
    private PlayerFragment nowPlayingFragment;
    private NestedScrollView playerControllerView;
    private View bottomSheetShadowView;
    private BottomSheetBehavior bottomSheetBehavior;
    private PlaybackQueue playerManager;
    /**
     * Static and reassigned by each onCreateView; every view lookup in this class goes through it.
     */
    private static View rootView;
    private Animation slideAnimation;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private MusicaStorage preferences;
    private SlidingTabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    /**
     * Shared instance handed out by getInstance and passed to every page and to the player
     * fragment; onDestroy sets it back to null.
     */
    private static MainFragment instance;
    /**
     * Last count received by onQueueEvent; zero means the toolbar is in its normal state.
     */
    private int selectionCount;
    private AdView adView;
    private SearchView searchView;
    /**
     * Used by TagEditTask; LoadSongsTask keeps its own dialog in a field of the same name.
     */
    private ProgressDialog progressDialog;
    private SongsQueueFragment playQueueFragment;
    /**
     * Last album filter typed while no album detail was open; handleBackPress applies it again
     * after a detail view is popped.
     */
    private String pendingSearchQuery = null;
    private MenuItem searchMenuItem;
    /**
     * Created on the first OK result from the tag editor and reused; each of its messages runs
     * refreshLists.
     */
    private Handler messageHandler = null;

    /**
     * Reserves room below the pager for the collapsed player header and, when the app isn't
     * permitted and the queue has songs, for the ad stacked above it. Example: a 56 px header and
     * a 50 px ad give pager padding 106 and an ad bottom margin of 50, lifting the ad above the
     * header; a permitted app with an empty queue gives 0 and 0.
     */
    private void updatePlayerPadding() {
        // Fetched here in case no earlier call has set the field yet.
        if (playerManager == null)
            playerManager = PlaybackQueue.getInstance(context);

        int adHeight = 0, controllerHeight = 0;
        if (!playerManager.isQueueEmpty()) {
            if (!AppState.getPermitted()) { // If it is free version
                adHeight = getResources().getDimensionPixelSize(R.dimen.adviewHeight);
                controllerHeight = getResources().getDimensionPixelSize(R.dimen.playerHeaderHeight);
                controllerHeight += adHeight;
            } else {
                controllerHeight = getResources().getDimensionPixelSize(R.dimen.playerHeaderHeight);
            }
        } else {
            if (!AppState.getPermitted()) {
                controllerHeight = getResources().getDimensionPixelSize(R.dimen.playerHeaderHeight);
            }

        }

        // Set bottom margin for ad view
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) adView.getLayoutParams();
        // Only the bottom margin changes; it is zero unless songs are queued and the app is not
        // permitted.
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, adHeight);
        adView.requestLayout();

        // Update viewpager's padding
        viewPager.setPadding(0, 0, 0, controllerHeight);
    }

    /**
     * Builds the pager from four pages in a fixed order, songs, files, favourites and albums; the
     * indices 0 to 3 used throughout this class rely on that order.
     */
    private void setupPager() {
        viewPager = rootView.findViewById(R.id.pager);

        // Add fragments to pager
        List<Fragment> fragments = Arrays.asList(SongBrowserFragment.getInstance(context, instance),
                FileBrowserFragment.getInstance(context, instance),
                FavouritesBrowserFragment.getInstance(context, instance),
                MasterFragment.newInstance(context, instance));
        pagerAdapter = new TabPagerAdapter(getParentFragmentManager(), context, fragments);
        String[] titles = new String[]{
                context.getString(R.string.page_title_songs),
                context.getString(R.string.page_title_files),
                context.getString(R.string.page_title_favourites),
                context.getString(R.string.page_title_albums)
        };
        pagerAdapter.setTitles(Arrays.asList(titles));
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four pages alive whichever one is shown, so the casts on
        // pagerAdapter.getItem elsewhere find their pages.
        viewPager.setOffscreenPageLimit(3);

        // Give the SlidingTabLayout the ViewPager in the layout, this must be done
        // AFTER the ViewPager has had an adapter  set.
        tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });
        tabLayout.setViewPager(viewPager);
        // The loading indicator is hidden only once the pager and tabs exist.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        // Activate previously selected tab
        preferences = new MusicaStorage(context);
        // Reads the index stored under lastOpenedTabKey in onDestroy().
        int currentIndex = preferences.getIntPref(AppState.lastOpenedTabKey);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // onCreateOptionsMenu reads this index to choose the page menu, and onDestroy
                // saves it for the next launch.
                AppState.selectedIndex = position;
                expandAppBar();
                // Switching pages ends any selection on every page and then rebuilds the menu for
                // the new page.
                refreshLists();
                getActivity().invalidateOptionsMenu();
                // The favourites page starts loading only when it is selected.
                if (position == 2)
                    ((FavouritesBrowserFragment) pagerAdapter.getItem(position)).startLoading();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A stored index of 4 or more is ignored, so the pager stays on its first page.
        if (currentIndex < titles.length)
            viewPager.setCurrentItem(currentIndex);
    }


    /**
     * Asks the user to pick a document tree; request code 501 routes the result to the first
     * branch of onActivityResult, which stores the tree's URI.
     */
    private void openFolderPicker() {

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(Intent.createChooser(i, "Open folder"), 501);
    }

    /**
     * Help dialog without a title; its OK button opens the folder picker and then closes the
     * dialog.
     */
    private void showSdCardHelp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sd_card_help);
        Button okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolderPicker();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Scrolls the app bar back into view with animation, so a toolbar that scrolled away shows
     * again after a page change or a selection change.
     */
    private void expandAppBar() {
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
        appBarLayout.setExpanded(true, true);
    }


    /**
     * Saves the tab index read back in setupPager, unregisters from the queue and clears the
     * shared instance, so the next getInstance call builds a new fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Made fresh because preferences is only assigned once setupPager has run.
        preferences = new MusicaStorage(context);
        // Save selected page index
        preferences.putIntPref(AppState.lastOpenedTabKey, AppState.selectedIndex);
        playerManager.removeListener(MainFragment.this);
        MainFragment.instance = null;

    }

    public int getBottomSheetState() {
        return bottomSheetBehavior.getState();
    }

    public TabPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }


    public void hideAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the press was used here. Checks run in order: an open play queue is closed
     * first, then an expanded sheet collapses, then an active selection on the current page is
     * cleared, and on the albums page a nested detail view is popped.
     */
    public boolean handleBackPress() {
        // Override back functionality
        if (playQueueFragment != null && playQueueFragment.isAdded()) {
            removeFragmentByTag("TAG_PLAY_QUEUE");
            // Closing the queue refreshes the favourite mark of the current song in the player.
            nowPlayingFragment.updateFavouriteState(playerManager.getCurrentSong());
            return true;
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else {
            // A non-empty AppState file list is treated as an active selection, and each page
            // clears its own in its own way.
            List<File> fileList = AppState.getMusicFiles();
            if (fileList != null && fileList.size() > 0) {
                int currentPage = viewPager.getCurrentItem();
                switch (currentPage) {
                    case 0:
                        ((SongBrowserFragment) getPagerAdapter().getItem(0)).resetAdapterState();
                        break;
                    case 1:
                        ((FileBrowserFragment) getPagerAdapter().getItem(1)).clearAdapterSelection();
                        break;
                    case 2:
                        ((FavouritesBrowserFragment) getPagerAdapter().getItem(2)).resetAdapter();
                        break;
                    case 3:
                        // The albums page resets its open detail view rather than a list
                        // selection.
                        AlbumsFragment af = (AlbumsFragment) ((MasterFragment) getPagerAdapter().getItem(3)).getContentFragment();
                        af.refreshDetail();
                        break;
                }

                return true;
            } else {
                if (viewPager.getCurrentItem() == 3) {
                    MasterFragment masterFragment = (MasterFragment) getPagerAdapter().getItem(3);
                    // Only acts when the album page's nested back stack holds an entry and
                    // handleBack reports it handled the press.
                    if (masterFragment != null && masterFragment.getBackStackCount() >= 1) {
                        if (masterFragment.handleBack()) {

                            // Restores the album search typed before the detail opened: the album
                            // filter is applied at once, while the search field is expanded and
                            // refilled 100 ms later, after this call has returned.
                            if (!TextUtils.isEmpty(pendingSearchQuery)) {
                                final String query = pendingSearchQuery;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchMenuItem.expandActionView();
                                        searchView.setQuery(query, true);
                                    }
                                }, 100);

                                AlbumsFragment albumsFragment = (AlbumsFragment) masterFragment.getContentFragment();
                                albumsFragment.filterAlbums(query);
                            }
                            return true;
                        }
                    }
                }
                // False reports the press as not handled by this fragment.
                return false;
            }
        }
    }

    /**
     * Ends the selection on every page, then drops the global file list and returns the
     * toolbar to its normal state. Any page may not exist yet, hence each null check.
     */
    public void refreshLists() {

        // Reset adapters
        SongBrowserFragment songBrowserFragment = (SongBrowserFragment) pagerAdapter.getItem(0);
        if (songBrowserFragment != null) {
            FileBrowserAdapter browserAdapter = songBrowserFragment.getAdapter();
            // Each page is reset only when it actually has selected files, so pages without a
            // selection keep their state.
            if (browserAdapter != null && browserAdapter.getSelectedFiles().size() > 0) {
                songBrowserFragment.resetAdapterState();
            }
        }

        FileBrowserFragment fileBrowserFragment = (FileBrowserFragment) pagerAdapter.getItem(1);
        if (fileBrowserFragment != null) {
            FileListAdapter fileListAdapter = fileBrowserFragment.getAdapter();
            if (fileListAdapter != null && fileListAdapter.getSelectedFiles().size() > 0) {
                fileListAdapter.clearSelection();
            }
        }

        FavouritesBrowserFragment favoritesBrowserFragment = (FavouritesBrowserFragment) pagerAdapter.getItem(2);
        if (favoritesBrowserFragment != null) {
            SongsAdapter songsAdapter = favoritesBrowserFragment.getAdapter();
            if (songsAdapter != null && songsAdapter.getSelectedFiles().size() > 0) {
                favoritesBrowserFragment.resetAdapter();
            }
        }

        MasterFragment masterFragment = (MasterFragment) pagerAdapter.getItem(3);
        if (masterFragment != null) {
            AlbumsFragment albumsFragment = (AlbumsFragment) masterFragment.getContentFragment();
            if (albumsFragment != null) {
                AlbumDetailFragment detailFragment = albumsFragment.getDetailFragment();
                if (detailFragment != null) {
                    SongListAdapter listAdapter = detailFragment.getAdapter();
                    if (listAdapter != null && listAdapter.getSelectedFiles().size() > 0) {
                        detailFragment.resetAdapter();
                    }
                }
            }
        }

        // Dropping the global list and reporting a count of zero returns the toolbar to its normal
        // color, drawer toggle and app title.
        AppState.setMusicFiles(null);
        onQueueEvent(0); // Clear selection
    }


    /**
     * Toggles the play queue over the player controller: removed when already added, otherwise
     * added under the tag TAG_PLAY_QUEUE.
     */
    public void showPlayQueue() {
        FragmentManager fm = getParentFragmentManager();
        if (playQueueFragment == null)
            playQueueFragment = SongsQueueFragment.newInstance();
        // Running pending transactions first makes isAdded reflect a commit made by an earlier
        // toggle.
        fm.executePendingTransactions();
        if (playQueueFragment.isAdded()) {
            removeFragmentByTag("TAG_PLAY_QUEUE");
            nowPlayingFragment.updateFavouriteState(playerManager.getCurrentSong());
        } else {
            showFragment(playQueueFragment, "TAG_PLAY_QUEUE");
        }
    }


    /**
     * Hides the ad view, then recomputes the pager padding from the current queue and permitted
     * state.
     */
    public void refreshPlayerLayout() {
        hideAdView();
        updatePlayerPadding();
    }

    /**
     * Shows or hides the player controller and its shadow with a 1500 ms slide.
     */
    private void animatePlayerVisibility(int visibility) {
        // Returns early when either view already has the requested visibility, so repeated calls
        // don't restart the animation.
        if (playerControllerView.getVisibility() == visibility || bottomSheetShadowView.getVisibility() == visibility)
            return;
        playerControllerView.setVisibility(visibility);
        bottomSheetShadowView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        } else {
            // Hiding slides the controller down by its own height; fill-after keeps it at the end
            // position once the animation finishes.
            slideAnimation = new TranslateAnimation(
                    0,
                    0,
                    0,
                    playerControllerView.getHeight());
        }
        slideAnimation.setFillAfter(true);
        slideAnimation.setDuration(1500);
        playerControllerView.startAnimation(slideAnimation);
    }


    /**
     * Builds tracks from the selected files off the UI thread. playNow is passed straight to
     * setQueue.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and read in onPostExecute on the UI thread.
         */
        List<Track> songs;
        ProgressDialog progressDialog;
        boolean playNow;

        public LoadSongsTask(boolean playNow) {
            this.playNow = playNow;
        }

        @Override
        protected Void doInBackground(Void... params) {

            List<File> files = AppState.getMusicFiles();
            songs = new ArrayList<Track>();
            // A single file whose metadata reports a duration of 0 or less is left out and an
            // error toast is shown; with several files every file is added and no duration check
            // is made.
            if (files.size() == 1) {
                Track song = new Track(files.get(0));
                if (song.getMetadata().getDuration() <= 0) {
                    // The activity may be gone by the time the file is read; then no toast is
                    // shown.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.str_error_in_file, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    songs.add(song);
                }
            } else {
                for (File file : files) {

                    Track song = new Track(file);
                    songs.add(song);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", "Please Wait...", true);
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When nothing was built, for example because the one file failed the duration check,
            // the queue and the selection stay as they were.
            if (songs.size() > 0) {
                PlaybackQueue.getInstance(context).setQueue(songs, playNow);
                refreshLists();
            }
            progressDialog.dismiss();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
     }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    public void setBottomSheetState(int state) {
        bottomSheetBehavior.setState(state);
    }

    /**
     * Shows the selection count as the title, or the app name for zero or a negative count; a
     * count of 3 shows "3".
     */
    public void setTitleCount(int count) {
        String title;
        if (count > 0) {
            title = String.valueOf(count);
        } else {
            title = context.getString(R.string.app_name);
        }

        toolbar.setTitle(title);
    }

    /**
     * With scrolling on, the toolbar scrolls away with the list and reappears as soon as the list
     * scrolls back; selection mode pins it in place.
     */
    public void setToolbarScrollEnabled(boolean scrollEnabled) {

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (scrollEnabled) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
        }
    }

    /**
     * Returns one shared fragment until onDestroy() clears it.
     */
    public static MainFragment getInstance(MusicaHomeActivity activity) {
        if (instance == null)
            instance = new MainFragment();

        return instance;
    }

    /**
     * Handles the play queue toggle, queueing or playing the AppState selection, and tag editing;
     * any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_songs_queue) {
            showPlayQueue();
            return true;
        } else if (item.getItemId() == R.id.menu_add_to_queue) {
            PlaybackQueue playerManager = PlaybackQueue.getInstance(context);
            boolean isQueueEmpty = playerManager.getQueue().size() == 0;
            // Passing the empty-queue flag as playNow gives the same call as Play Now when
            // nothing is queued yet.
            new LoadSongsTask(isQueueEmpty).execute();
            return true;
        } else if (item.getItemId() == R.id.menu_play_now) {
            new LoadSongsTask(true).execute();
            return true;
        } else if (item.getItemId() == R.id.menu_edit_tag) {

            // Tag editing goes ahead directly when every file is writable. Otherwise it goes ahead
            // only when SD card access has been granted, and if not, the folder picker help is shown
            // first.
            if (FileUtils.canWriteAll(AppState.getMusicFiles())) {
                // Tag reading and the editor launch happen in TagEditTask.
                new TagEditTask().execute();
            } else if (!StorageChecks.hasSdCardPermission(preferences)) {
                showSdCardHelp();
            } else {
                new TagEditTask().execute();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity serves as the context for everything in this fragment.
        context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_list_pager, null);
        playerControllerView = rootView.findViewById(R.id.playerControllerView);
        bottomSheetShadowView = rootView.findViewById(R.id.bottomSheetShadowView);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        ((MusicaHomeActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        // The controller starts hidden; the delayed player setup below and onEvent show it once
        // the queue has songs.
        animatePlayerVisibility(View.INVISIBLE);

        playerControllerView.setNestedScrollingEnabled(false);
        bottomSheetBehavior = BottomSheetBehavior.from(playerControllerView);
        // Stays hidden until the queue check below collapses it to its header.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // The sheet is as tall as the screen below the app bar, so that expanded it stops below
        // the app bar, whose toolbar stays in use over the sheet.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View root, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = root.getHeight() - root.findViewById(R.id.appbar).getHeight();
                ViewGroup.LayoutParams params = playerControllerView.getLayoutParams();
                // Example: a 1920 px root with a 168 px app bar gives a 1752 px sheet. The height
                // is set only when it differs, so the requestLayout call doesn't trigger endless
                // layout passes.
                if (params.height != height) {
                    params.height = height;
                    playerControllerView.requestLayout();
                }
            }
        });
        // Shows the selection count as the title when AppState already holds files as the view is
        // created.
        if (AppState.getMusicFiles() != null)
            setTitleCount(AppState.getMusicFiles().size());
        playerManager = PlaybackQueue.getInstance(context.getApplicationContext());
        if (!playerManager.isQueueEmpty())
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        adView = rootView.findViewById(R.id.adView);
        // When permitted no ad is loaded at all.
        if (AppState.getPermitted())
            hideAdView();
        else {
            ViewUtils.loadAd(context, adView);
        }


        // Paired with removeListener in onDestroy().
        playerManager.addListener(MainFragment.this);
        // Keeps the player fragment's button in step with the sheet: dragging, settling or
        // expanded shows the queue button, while collapsed closes the queue and shows the play
        // button. Every state change rebuilds the menu, which depends on the sheet state.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if(nowPlayingFragment!=null&&nowPlayingFragment.isVisible())
               { switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                    case BottomSheetBehavior.STATE_SETTLING:
                    case BottomSheetBehavior.STATE_EXPANDED:
                        nowPlayingFragment.showQueueButton();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        removeFragmentByTag("TAG_PLAY_QUEUE");
                        nowPlayingFragment.showPlayButton();
                        break;
                }}
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        // The player fragment is built 500 ms after the view, so nowPlayingFragment is null until
        // then. It is added only when the queue has songs, but the padding is updated either way.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                nowPlayingFragment = PlayerFragment.newInstance();
                nowPlayingFragment.setSheet(instance);
                if (!PlaybackQueue.getInstance(context.getApplicationContext()).isQueueEmpty()) {
                    if (!nowPlayingFragment.isAdded())
                        showFragment(nowPlayingFragment, "TAG_NOW_PLAYING");
                    animatePlayerVisibility(View.VISIBLE);
                }
                updatePlayerPadding();
            }
        }, 500);

        return rootView;
    }


    /**
     * Removes the fragment with this tag from the parent manager using a slide animation; nothing
     * is committed when no such fragment exists.
     */
    private void removeFragmentByTag(String tag) {
        FragmentManager fm = getParentFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        FragmentTransaction transaction = fm.beginTransaction();
        if (null != fragment) {
            transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * Receives the number of selected files. Above zero it enters selection mode with a close icon
     * as home, no drawer toggle, the dark color and a pinned toolbar; zero restores the drawer,
     * the red theme color and toolbar scrolling. The same color is applied to the status bar.
     */
    @Override
    public void onQueueEvent(int selectionCount) {
        int backgroundColor;
        expandAppBar();
        this.selectionCount = selectionCount;
        MusicaHomeActivity activity = ((MusicaHomeActivity) getActivity());
        if (this.selectionCount > 0) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            activity.setupDrawerToggle(false);
            backgroundColor = getResources().getColor(R.color.colorPrimaryDark);
            setToolbarScrollEnabled(false);
        } else {
            activity.setupDrawerToggle(true);
            backgroundColor = getResources().getColor(R.color.theme_red);
            setToolbarScrollEnabled(true);
        }
        // Rebuilt so onCreateOptionsMenu can switch between the selection menu and the page menu.
        getActivity().invalidateOptionsMenu();
        toolbar.setBackgroundColor(backgroundColor);

        getActivity().getWindow().setStatusBarColor(backgroundColor);

        setTitleCount(this.selectionCount);

    }

    /**
     * Adds the fragment into playControllerParent in the parent manager under the given tag, which
     * removeFragmentByTag later looks up.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getParentFragmentManager();
        if (null != fm) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
            transaction.add(R.id.playControllerParent, fragment, tag);
            transaction.commit();
        }
    }


    /// Called immediately after onCreateView method
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup tab pager
        Handler handler = new Handler();
        // Pager setup waits 300 ms; any menu build before then returns early because pagerAdapter
        // is still null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupPager();
            }
        }, 300);
    }

    /**
     * Picks one menu: none while the sheet is hidden, dragging or settling; the now-playing menu
     * when it is expanded; the selection menu when AppState holds files; otherwise the current
     * page's menu, with its search field wired to that page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The pager is set up with a delay; nothing to build before that
        if (pagerAdapter == null)
            return;
        menu.clear();
        // Hidden, dragging and settling states leave the menu empty; the sheet callback rebuilds
        // it once the sheet settles.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
            return;
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            inflater.inflate(R.menu.menu_now_playing, menu);
        else if (AppState.getMusicFiles().size() > 0) {
            inflater.inflate(R.menu.menu_item_selected, menu);
        } else {
            // Uses the index saved by onPageSelected rather than the pager's current item.
            int page = AppState.selectedIndex;
            if (page == 0) {
                inflater.inflate(R.menu.menu_song_browser, menu);
                final MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
                if (null != myActionMenuItem && null != myActionMenuItem.getActionView()) {
                    searchView = (SearchView) myActionMenuItem.getActionView();
                    // Not iconified by default, so the search field appears expanded when the menu
                    // shows.
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            SongBrowserFragment fragment = (SongBrowserFragment) pagerAdapter.getItem(0);
                            // Every change of text filters the songs page; returning false leaves
                            // the search view's default handling in place.
                            fragment.search(query);
                            return false;
                        }
                    });
                }
            } else if (page == 1) {
                inflater.inflate(R.menu.menu_file_browser, menu);
            } else if (page == 2) {
                inflater.inflate(R.menu.menu_favourites_browser, menu);
                final MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
                if (null != myActionMenuItem && null != myActionMenuItem.getActionView()) {
                    searchView = (SearchView) myActionMenuItem.getActionView();
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {

                            FavouritesBrowserFragment fragment = (FavouritesBrowserFragment) pagerAdapter.getItem(2);
                            // Every change of text filters the favourites list.
                            fragment.filterFiles(query);
                            return false;
                        }
                    });
                }
            } else if (page == 3) {
                final MasterFragment masterFragment = (MasterFragment) pagerAdapter.getItem(3);
                // With an album detail open, no menu is inflated for the albums page.
                if (masterFragment == null || !isAlbumDetailOpen(masterFragment)) {
                    inflater.inflate(R.menu.menu_album_browser, menu);
                    final MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
                    if (null != myActionMenuItem && null != myActionMenuItem.getActionView()) {
                        // Kept so handleBackPress can expand this search field again after a
                        // detail view closes.
                        searchMenuItem = myActionMenuItem;
                        searchView = (SearchView) myActionMenuItem.getActionView();
                        searchView.setIconifiedByDefault(false);
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String s) {
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String query) {
                                MasterFragment pageFragment = (MasterFragment) pagerAdapter.getItem(3);
                                if (null != pageFragment) {
                                    AlbumsFragment albumsFragment = (AlbumsFragment) pageFragment.getContentFragment();
                                    if (albumsFragment != null) {
                                        albumsFragment.filterAlbums(query);

                                        // Remembered only while the album list itself is showing,
                                        // which is the query handleBackPress restores.
                                        if (!isAlbumDetailOpen(masterFragment))
                                            pendingSearchQuery = query;
                                    }

                                }


                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * True when the albums content fragment's own manager has a back stack entry, which this class
     * treats as an open album detail; false when there is no content fragment.
     */
    private boolean isAlbumDetailOpen(MasterFragment masterFragment) {
        Fragment contentFragment = masterFragment.getContentFragment();
        return contentFragment != null && contentFragment.getParentFragmentManager().getBackStackEntryCount() != 0;
    }

    /**
     * Clears the query, submitting the empty query when asked, and sets the iconified state; does
     * nothing before any search view has been built.
     */
    public void updateSearchView(boolean submit, boolean isIconified) {
        if (searchView != null) {
            searchView.setQuery("", submit);
            searchView.setIconified(isIconified);
        }
    }

    /**
     * Event 303 only refreshes the song info shown by the player fragment. Any other event
     * collapses the sheet; with songs queued it adds the player fragment if missing, forwards the
     * event to it a second later and shows the controller, while an empty queue hides the
     * controller after 700 ms. The padding is recomputed after both cases.
     */
    @Override
    public void onEvent(int event) {
        PlaybackQueue playerManager = PlaybackQueue.getInstance(context.getApplicationContext());
        if (event == 303) {
            // The player fragment is made 500 ms after the view; an earlier 303 has none to refresh.
            if (nowPlayingFragment != null) nowPlayingFragment.updateSongInfo(playerManager.getCurrentSong());
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (!playerManager.isQueueEmpty()) {
                if (!nowPlayingFragment.isAdded()) {
                    // Exceptions from the add are ignored, so the controller is still made visible
                    // below.
                    try {
                        showFragment(nowPlayingFragment, "TAG_NOW_PLAYING");
                    } catch (Exception e) {

                    }
                    final int eventId = event;
                    // Forwarding waits 1000 ms after the add was committed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Not added when showFragment failed above.
                            if (nowPlayingFragment.isAdded()) nowPlayingFragment.onEvent(eventId);
                        }
                    }, 1000);
                }
                animatePlayerVisibility(View.VISIBLE);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                final Handler handler = new Handler();
                // Hiding waits 700 ms after the collapse is requested.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatePlayerVisibility(View.INVISIBLE);
                    }
                }, 700);
            }
            updatePlayerPadding();
        }
    }

    /**
     * Publishes the files and their read tags through AppState for TagEditorActivity, then starts
     * it with request code 102, whose OK result refreshes the lists in onActivityResult.
     */
    public void openTagEditor(List<File> files, Song tagData) {
        AppState.setMusicFiles(files);
        AppState.setCurrentSong(tagData);
        Intent intent = new Intent(context, TagEditorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 102);
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 501 belongs to the folder picker started by openFolderPicker.
        if (resultCode == Activity.RESULT_OK && requestCode == 501) {
            // Keep access to the picked folder across restarts
            Uri treeUri = data.getData();
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
            MusicaStorage storage = new MusicaStorage(context);
            String uriString = documentFile.getUri().toString();
            // Stored under sdCardPermittedKey for later runs.
            storage.putStringPref(AppState.sdCardPermittedKey, uriString);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // Request code 102 belongs to the tag editor; the lists are refreshed 1000 ms later
            // through a handler created once and reused.
            if (messageHandler == null) {
                messageHandler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        refreshLists();
                    }
                };
            }
            messageHandler.sendMessageDelayed(Message.obtain(), 1000);
            // Clears the search query without submitting it and iconifies the search field.
            instance.updateSearchView(false, true);
        }
    }

    /**
     * Adds one track to the queue, either next or at the end, unless its duration is 0 or less, in
     * which case only an error toast is shown. Once the queue holds two or more tracks, all
     * listeners are sent event 302.
     */
    @Override
    public void onSongChanged(Track trackToAdd, boolean playNext) {
        if (trackToAdd.getMetadata().getDuration() <= 0) {
            Toast.makeText(context, R.string.str_error_in_file, Toast.LENGTH_LONG).show();
        } else {
            PlaybackQueue playbackQueue = PlaybackQueue.getInstance(context);
            if (playNext)
                playbackQueue.addNext(trackToAdd);
            else
                playbackQueue.addSong(trackToAdd, false);

            if (playbackQueue.getQueue().size() > 1) {
                playbackQueue.notifyListeners(302);
            }

        }
    }

    public void setHomeActivity(MusicaHomeActivity activity) {
    }


    /**
     * Reads the tags of AppState's files off the UI thread behind a non-cancelable progress
     * dialog, then opens the tag editor.
     */
    class TagEditTask extends AsyncTask<Integer, Integer, Song> {

        @Override
        protected Song doInBackground(Integer... params) {

            Song tagData = null;
            // A failed read is only logged; tagData stays null and the editor is still opened with
            // it.
            try {
                TagWriter tagWriter = new TagWriter(context);
                tagData = tagWriter.readTags(AppState.getMusicFiles());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return tagData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Errors while showing the dialog are ignored; onPostExecute checks the dialog before
            // dismissing it.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Song tagData) {
            super.onPostExecute(tagData);
            // The files are read from AppState again and passed with the tags to openTagEditor.
            openTagEditor(AppState.getMusicFiles(), tagData);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }
    }
}

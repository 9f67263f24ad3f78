/*
 * Hosts the albums screen. Once its view exists, it replaces the content_master container with a
 * new AlbumsFragment and forwards back presses to it. newInstance supplies the context and
 * selection callback that the albums fragment receives; when the system recreates the fragment,
 * onCreate takes both from the activity instead.
 */
package com.music.library.manager.musicaf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MasterFragment extends Fragment {

    private MainFragment selectionCallback;
    private Context context;
    private Fragment contentFragment;

    public static MasterFragment newInstance(Context context, MainFragment callback) {
        MasterFragment frag = new MasterFragment();
        frag.context = context;
        frag.selectionCallback = callback;
        return frag;
    }

    private void showAlbums() {
        try {
            contentFragment = AlbumsFragment.newInstance(context, selectionCallback);
            FragmentTransaction fragmentTransaction = getParentFragmentManager()
                    .beginTransaction();
            // Uses the parent fragment manager, not this fragment's child manager, with the tag
            // ALBUMS_MASTER.
            fragmentTransaction.replace(R.id.content_master, contentFragment, "ALBUMS_MASTER");

            // commit is asynchronous. An exception from the transaction, such as committing after
            // the state was saved, is printed and the albums are not shown.
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system recreates this fragment through the empty constructor, which sets neither
        // field: both are taken again from the activity.
        if (context == null) context = getActivity();
        if (selectionCallback == null) selectionCallback = MainFragment.getInstance((MusicaHomeActivity) getActivity());
    }

    /**
     * Counts the parent manager's back stack, not any stack belonging to this fragment.
     */
    public int getBackStackCount() {
        return getParentFragmentManager().getBackStackEntryCount();
    }

    public Fragment getContentFragment() {
        return contentFragment;
    }

    /**
     * Returns false when the content is not an AlbumsFragment, so the caller treats the back press
     * as unhandled.
     */
    public boolean handleBack() {

        if(contentFragment instanceof AlbumsFragment) {
            return ((AlbumsFragment)contentFragment).handleBackPressed();
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_master, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new AlbumsFragment replaces the old one each time this view is created.
        showAlbums();
    }
}

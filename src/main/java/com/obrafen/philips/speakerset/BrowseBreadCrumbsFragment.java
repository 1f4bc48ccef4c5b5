/*
 * Shows a horizontal trail of named breadcrumbs for browse navigation, and a tap on a crumb steps
 * back to that point. Callers push crumbs with addNewBreadCrumb and pop them with
 * removeLastBreadCrumb. Each change rebuilds the row of crumb views in the fragment's layout and
 * scrolls it to the right end. A crumb's back stack entry is its list index when added, and a tap
 * asks the parent BrowseFragment to go back once for each entry above that index. Crumb names are
 * saved with the instance state and rebuilt in order on recreation.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Needed because of the constructor that takes a FragmentManager; when the system recreates this
 * fragment through the no-arg constructor, onCreate takes the manager that holds it and the saved
 * crumb names.
 */
@SuppressLint("ValidFragment")
public class BrowseBreadCrumbsFragment extends SherlockFragment implements FragmentManager.OnBackStackChangedListener {

    /**
     * Holds one crumb's name and list index and builds its view lazily. The view is cached and
     * reused across every rebuild of the trail.
     */
    private class FragmentBreadCrumb {

        /**
         * Appended to every crumb's name, including the last one in the trail.
         */
        public static final String BREADCRUMBS_SEPARATOR = " >";

        // For onclick navigation, we keep the name and back stack entry
        private String mName;
        private int mBackStackEntry;
        private View mView;

        public FragmentBreadCrumb(String name, int transactionId, int backStackEntry) {
            mName = name;
            mBackStackEntry = backStackEntry;
        }

        /**
         * Returns null when the context or root view passed on first use is null, since no view is
         * built then; a later call tries again.
         */
        public View getView(Context context, View rootView) {
            if (mView == null) {
                generateView(context, rootView);
            }
            return mView;
        }

        private void generateView(Context context, View rootView) {
            if (context != null && rootView != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with attachToRoot false, so the root only supplies layout params;
                // updateAllBreadCrumbs adds the view to the container itself.
                mView = inflater.inflate(R.layout.breadcrumb_browsefragment, (ViewGroup) rootView, false);

                // Show the name
                TextView name_tv = (TextView) mView.findViewById(R.id.breadcrumb_name_tv);
                if (name_tv != null) {
                    name_tv.setText(mName + BREADCRUMBS_SEPARATOR);
                }

                // Setup the on click handler
                mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBreadCrumbClick(mBackStackEntry);
                        ALog.d("BreadCrumb", "Clicked on breadcrumb: " + mName);
                    }
                });

                mView.invalidate();
            }
        }
    }

    private static final String BREADCRUMBS_KEY = "com.philips.airstudio.breadcrumbs";

    /**
     * Registered for back stack changes by the constructor or by onCreate, and unregistered in
     * onDestroy.
     */
    private FragmentManager mFragMan;
    private Vector<FragmentBreadCrumb> mBreadCrumbs = new Vector<FragmentBreadCrumb>();

    public BrowseBreadCrumbsFragment() {

    }

    public BrowseBreadCrumbsFragment(FragmentManager fragman) {
        mFragMan = fragman;
        // fragman must not be null here; newInstance checks this and returns null instead.
        mFragMan.addOnBackStackChangedListener(this);
    }

    public static BrowseBreadCrumbsFragment newInstance(FragmentManager fragman) {
        if (fragman == null) {
            ALog.e("BreadCrumb", "Error: you must supply a FragmentManager to create breadCrumbsFragment");
            return null;
        } else {
            return new BrowseBreadCrumbsFragment(fragman);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreated the fragment through the no-argument constructor, the manager
        // comes from getFragmentManager.
        if (mFragMan == null) {
            mFragMan = getFragmentManager();
            mFragMan.addOnBackStackChangedListener(this);
        }
        if (savedInstanceState != null) {
            // Each restored crumb gets its list position as its back stack entry, so saved names
            // A, B, C come back with entries 0, 1 and 2.
            for (String name : savedInstanceState.getStringArrayList(BREADCRUMBS_KEY)) {
                mBreadCrumbs.add(new FragmentBreadCrumb(name, 0, mBreadCrumbs.size()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the names are saved, since onCreate rebuilds the entries from list order.
        ArrayList<String> names = new ArrayList<String>();
        for (FragmentBreadCrumb crumb : mBreadCrumbs) {
            names.add(crumb.mName);
        }
        outState.putStringArrayList(BREADCRUMBS_KEY, names);
    }

    @Override
    public void onDestroy() {
        if (mFragMan != null) {
            mFragMan.removeOnBackStackChangedListener(this);
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_browsebreadcrumbs, container, false);

        updateAllBreadCrumbs(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does nothing when rootView is null, as when crumbs change before onCreateView runs.
     */
    private void updateAllBreadCrumbs(View rootView) {
        if (rootView != null) {
            // Populate the linear layout with all the breadcrumb items
            LinearLayout breadcrumbs_container_ll = (LinearLayout) rootView
                    .findViewById(R.id.breadcrumbs_container_ll);

            if (breadcrumbs_container_ll != null) {
                // Populate the list view
                breadcrumbs_container_ll.removeAllViews();
                for (int i = 0; i < mBreadCrumbs.size(); i++) {
                    View bcView = mBreadCrumbs.get(i).getView(ASApplication.getAppContext(),
                            breadcrumbs_container_ll);
                    // Check if we've already used this one
                    if (bcView.getParent() != null) {
                        ((LinearLayout) bcView.getParent()).removeAllViews();
                    }
                    breadcrumbs_container_ll.addView(bcView);
                }

                final HorizontalScrollView breacrumbs_sv = (HorizontalScrollView) rootView
                        .findViewById(R.id.breadcrumbs_sv);

                if (breacrumbs_sv != null) {
                    // The 100 ms delay gives the newly added crumbs time to be laid out, so
                    // fullScroll sees the full width.
                    breacrumbs_sv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Scroll all the way to the last breadcrumb
                            breacrumbs_sv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Only logs; the crumb list changes solely through addNewBreadCrumb and removeLastBreadCrumb.
     */
    @Override
    public void onBackStackChanged() {
        ALog.d("BreadCrumb", "Back navigation detected");
    }

    /**
     * When one of the fragment breadcrumbs is clicked we want to jump back to that point in history.
     * 
     * @param backStackEntry breadcrumb position in backstack
     */
    public synchronized void onBreadCrumbClick(int backStackEntry) {

        Fragment parentFragment = this.getParentFragment();

        // Pull the main logic from the BrowseFragment class
        if (parentFragment != null && parentFragment instanceof BrowseFragment) {

            // Taps are ignored unless the parent is a BrowseFragment and the back stack has at
            // least one entry.
            if (mFragMan == null || mFragMan.getBackStackEntryCount() <= 0) {
                return;
            }

            // Pop the correct number of backstack entries
            int currentIndex = mFragMan.getBackStackEntryCount();
            while (currentIndex > backStackEntry) {
                ((BrowseFragment) parentFragment).handleBackNavigation(false);
                currentIndex--;
            }
        }

    }

    public void addNewBreadCrumb(String name, int backStackId) {
        // The entry is the list size before adding, so the third crumb gets 2.
        FragmentBreadCrumb newBreadCrumb = new FragmentBreadCrumb(name, backStackId, mBreadCrumbs.size());

        synchronized (mBreadCrumbs) {
            mBreadCrumbs.add(newBreadCrumb);
        }
        updateAllBreadCrumbs(getView());
    }

    public void removeLastBreadCrumb() {
        // With no view yet, only the list is updated; onCreateView draws it later.
        View rootView = getView();
        synchronized (mBreadCrumbs) {
            try {
                // On an empty list, remove(-1) throws ArrayIndexOutOfBoundsException. It is
                // caught, so the call only redraws the trail.
                mBreadCrumbs.remove(mBreadCrumbs.size() - 1);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        updateAllBreadCrumbs(rootView);
    }

}

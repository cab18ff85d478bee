/*
 * Runs a Bluetooth LE scan for a watch while the fragment is resumed, and switches its view from a
 * searching animation to a found state with pair and retry buttons. startSearch configures
 * mainService's scanner from WatchConfig, registers this fragment as scan listener and posts a 20
 * second timeout on the main handler; onPause calls stopSearch, which undoes both. Scan results
 * arrive in onScanResults, pass a 3 second filter, and are handled on the UI thread, which reports
 * the first result to the host through SearchCallbacks. If the timeout fires first,
 * WatchNotFoundActivity is opened with the attempt count and the host finishes. mainService must
 * be set before onResume, or neither the scan nor the timeout starts.
 */
package app.pairing.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.scan.BaseBleScanner;
import app.sync.ScanListener;
import app.sync.ScanResult2;
import app.settings.WatchConfig;
import app.timeout.ResourceResolver;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.activity.WatchNotFoundActivity;

import java.util.List;
import java.util.UUID;

public class WatchSearchFragment
        extends Fragment
        implements ScanListener {

    /**
     * This is set in onAttach(Activity) and cleared in onDetach(). The click listeners and scan
     * handler call it without a null check.
     */
    public WatchSearchFragment.SearchCallbacks callbacks;

    public LinearLayout    connectedContainer;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread; the same instance must be
     * used both to post it and to remove it.
     */
    public Handler         handler = new Handler(Looper.getMainLooper());
    public ImageView       searchingImage;
    public ImageView       watchImage;
    public RelativeLayout  searchingContainer;
    public RelativeLayout  watchFoundContainer;
    public TextView        searchingDescr;
    public TextView        multipleFoundLabel;
    public TextView        notFoundDesc;
    /**
     * Set by startSearch and cleared when a watch is found; showSearching posts a timeout only
     * while it is false.
     */
    public boolean         searching = false;
    public boolean         hasFoundWatch = false;
    public MainService     mainService = null;
    /**
     * True while the found container is shown, false while the searching one is.
     */
    public boolean         watchFound = false;


    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here removes the listener and the pending timeout, so neither fires while the
        // fragment is paused; onResume starts both again.
        stopSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        startSearch();
        if (searchingImage != null) {
            // The drawable of imageview_searching must be an AnimationDrawable or this cast
            // throws. setVisible(true, true) restarts it from its first frame before start.
            AnimationDrawable animation = (AnimationDrawable) searchingImage.getDrawable();
            animation.setCallback(searchingImage);
            animation.setVisible(true, true);

            animation.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_watch_searching, container, false);
        searchingContainer = (RelativeLayout) view.findViewById(R.id.relative_searching_container);
        searchingDescr = (TextView) view.findViewById(R.id.textview_searching_descr);
        watchFoundContainer = (RelativeLayout) view.findViewById(R.id.container_watch_found);
        connectedContainer = (LinearLayout) view.findViewById(R.id.container_connected);
        searchingImage = (ImageView) view.findViewById(R.id.imageview_searching);
        watchImage = (ImageView) view.findViewById(R.id.imageview_watch);
        notFoundDesc = (TextView) view.findViewById(R.id.textview_multiple_not_found_desc);
        multipleFoundLabel = (TextView) view.findViewById(R.id.multipleFound_lbl);

        // Baseline for the 3 second filter in onScanResults.
        searchStartTime = System.currentTimeMillis();
        // Arguments must be set, or getInt is called on null. Without the key the count is 1; the
        // timeout only passes it on to WatchNotFoundActivity.
        searchAttempts = getArguments().getInt("SEARCH_ATTEMPTS", 1);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchingImage != null) {
            ((AnimationDrawable) searchingImage.getDrawable()).stop();
        }
    }

    /**
     * Updates the view to display that the app is searching for a wearable.
     */
    public void showSearching() {

        // When a found watch has cleared searching, a timeout is posted here; startSearch then
        // removes and reposts it, so a retry leaves exactly one pending.
        if (!searching) {
            //start timeout timer
            handler.postDelayed(timeoutRunnable, 20000L);
        }

        // View changes are skipped when isAdded() is false, but the timer above is still posted.
        if (isAdded()) {
            searchingContainer.setVisibility(View.VISIBLE);
            searchingDescr.setVisibility(View.VISIBLE);
            watchFoundContainer.setVisibility(View.GONE);
            watchFound = false;
            notFoundDesc.setVisibility(View.GONE);
        }
    }

    public final void startSearch()
    {
        if (mainService != null)
        {
            // UUID.fromString throws IllegalArgumentException if jsonSchema is not a valid UUID
            // string.
            UUID uuid = UUID.fromString(WatchConfig.INSTANCE.jsonSchema);
            short featureFlags = WatchConfig.INSTANCE.featureFlags;
            BaseBleScanner scanner = mainService.bleScanner;
            scanner.uuid = uuid;
            scanner.vendorId = featureFlags;
            scanner.device = null;
            scanner.prepareAdapter(true, false);
            mainService.scanController.addListener(this);

            //start timeout timer
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 20000L);
            searching = true;
        }
    }

    /**
     * searching is left unchanged here; only startSearch and a found result change it.
     */
    public final void stopSearch() {
            if (mainService != null) {
                mainService.scanController.removeListener(this);
                mainService.stopBleScan();
                handler.removeCallbacks(timeoutRunnable);
            }
    }

    /**
     * Runs on the main thread 20 seconds after the last post unless it is removed first. It passes
     * the attempt count on unchanged and finishes the host, so the search screen is replaced by
     * WatchNotFoundActivity.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.putExtra("SEARCH_ATTEMPTS", searchAttempts);
            intent.setClass(getActivity(), WatchNotFoundActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();

        }
    };

    public View.OnClickListener pairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainService != null) {
                stopSearch();
            }
            // Scanning is stopped before the host is told, so no further results reach this
            // fragment during pairing.
            callbacks.onPairRequested();
        }
    };
    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resetting the start time makes onScanResults ignore results for the next 3 seconds.
            searchStartTime = System.currentTimeMillis();
            showSearching();
            startSearch();
        }
    };
    public int searchAttempts;
    public long searchStartTime;

    @Override
    public void onScanResults(List<ScanResult2> list) {
        long currentTime = System.currentTimeMillis();

        //clear spurious results
        if (currentTime - searchStartTime > 3000) {

            // Calls within 3000 ms of searchStartTime are dropped, and a non-empty list moves the
            // window forward. With a search started at t=0, a result at 2500 is ignored, and one
            // at 3200 is handled and sets the start to 3200, so a further result at 5000 is
            // ignored.
            if (list.size() > 0) {
                searchStartTime = currentTime;
            }

            // View updates need the UI thread, so the rest runs through runOnUiThread.
            getActivity().runOnUiThread(() -> {
                if (list.size() == 0) {
                    // An empty list keeps the searching view; a new timeout is posted only if
                    // searching is false.
                    showSearching();
                    return;
                }
                boolean multipleWatches = (list.size() > 1);
                // Only the first result is reported and shown, even when several watches are
                // found.
                ScanResult2 result = list.get(0);
                // The host is told and scanning stopped even when the fragment is no longer added;
                // only the view changes depend on isAdded.
                callbacks.onWatchFound(result);
                handler.removeCallbacks(timeoutRunnable);
                stopSearch();
                searching = false;
                if (isAdded()) {
                    searchingContainer.setVisibility(View.GONE);
                    watchFoundContainer.setVisibility(View.VISIBLE);
                    watchFound = true;

                    multipleFoundLabel.setVisibility(multipleWatches ? View.VISIBLE : View.GONE);

                    watchImage.setVisibility(View.VISIBLE);
                    if (multipleWatches) {
                        Button retryButton = (Button) getActivity().getLayoutInflater()
                                .inflate(R.layout.button_style_weighted, connectedContainer, false);
                        retryButton.setId(R.id.connectRetry_btn);
                        retryButton.setText(R.string.btn_retry);
                        retryButton.setOnClickListener(retryClickListener);

                        Button connectButton = (Button) getActivity().getLayoutInflater()
                                .inflate(R.layout.button_style_weighted, connectedContainer, false);
                        connectButton.setId(R.id.connectPair_btn);
                        connectButton.setText(R.string.watch_found_button);
                        connectButton.setOnClickListener(pairClickListener);

                        // Old buttons are removed first so repeated results do not stack extra
                        // buttons.
                        connectedContainer.removeAllViews();
                        connectedContainer.addView(retryButton);
                        connectedContainer.addView(connectButton);
                    } else {
                        Button connectButton = (Button) getActivity().getLayoutInflater()
                                .inflate(R.layout.button_style_single, connectedContainer, false);
                        connectButton.setId(R.id.connectPair_btn);
                        connectButton.setText(R.string.watch_found_button);
                        connectButton.setOnClickListener(pairClickListener);

                        connectedContainer.removeAllViews();
                        connectedContainer.addView(connectButton);
                    }
                    ResourceResolver resolver = ResourceResolver.getInstance();
                    // The result's data short is used as the model id to find the watch image; a
                    // resId of 0 keeps the current image.
                    int index = resolver.indexOf(result.getDataShort());
                    int resId = resolver.getDrawableId("_background", index, getActivity().getPackageName());
                    if (resId != 0) {
                        watchImage.setImageResource(resId);
                    }
                    if (!hasFoundWatch) {
                        hasFoundWatch = true;
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement SearchCallbacks, or attaching fails with a
            // ClassCastException.
            callbacks = (WatchSearchFragment.SearchCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Implemented by the host activity: onWatchFound receives the first scan result, and
     * onPairRequested follows a tap on the pair button once scanning has stopped.
     */
    public interface SearchCallbacks {
        void onWatchFound(ScanResult2 scanResult2);
        void onPairRequested();
    }
}

/*
 * Shows a four-page swipeable tutorial whose text and media depend on the paired watch's model,
 * then leaves either back to NotificationActivity or on to HomeActivity. onCreate sets the layout,
 * the four indicator dots and the skip button, then binds MainService. The pager is built only
 * once the binding connects, because the model id that picks the string arrays and media comes
 * from the service. TutorialPagerAdapter turns each TutorialStep into a TutorialPageFragment, and
 * a TutorialPageListener given this activity and the adapter watches page changes. The service
 * field is shared by the connection callback and the skip handler, which does nothing until the
 * service is connected.
 */
package com.hp.wearable_template_app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.ActivityUtils;
import app.timeout.ResourceResolver;
import app.ui.TutorialPageListener;
import app.tutorial.TutorialPageFragment;
import app.ui.base.LocationPermissionActivity;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TutorialActivity extends LocationPermissionActivity {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; onSkipClicked
     * checks it before every use.
     */
    public MainService service;
    /**
     * One indicator per page, in page order; updateIndicators takes its length as the page count,
     * so it has to match the four steps built on connection.
     */
    public View dots[];
    public Button skipButton;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
            service = binder.getService();

            // When ActivityUtils.matches accepts this model id, the limerick arrays and media are
            // used, otherwise the tralee ones.
            short modelId = service.getPairedWatchModelId();
            boolean useLimerick = ActivityUtils.matches(modelId);

            // Each chosen array needs at least four entries, since the steps below read indexes 0
            // to 3; a shorter array throws ArrayIndexOutOfBoundsException.
            String[] titles = getResources().getStringArray(useLimerick ? R.array.tutorial_limerick_titles : R.array.tutorial_tralee_titles);
            String[] descriptions = getResources().getStringArray(useLimerick ? R.array.tutorial_limerick_descriptions : R.array.tutorial_tralee_descriptions);
            // The first three media ids are looked up through ResourceResolver by name, model id
            // and package; the fourth page uses R.raw.dnd in both sets.
            int[] mediaIds = useLimerick ?
                    new int[]{
                            ResourceResolver.getInstance().getRawId("limerick_using_your_watch", modelId, getPackageName()),
                            ResourceResolver.getInstance().getRawId("limerick_notifications", modelId, getPackageName()),
                            ResourceResolver.getInstance().getRawId("limerick_activity_goal", modelId, getPackageName()),
                            R.raw.dnd
                    } :
                    new int[] {
                            ResourceResolver.getInstance().getRawId("tralee_using_your_watch", modelId, getPackageName()),
                            ResourceResolver.getInstance().getRawId("tralee_notifications", modelId, getPackageName()),
                            ResourceResolver.getInstance().getRawId("tralee_activity_goal", modelId, getPackageName()),
                            R.raw.dnd
                    };

            // Step i pairs entry i of titles, descriptions and mediaIds, so the three arrays must
            // stay in the same page order.
            List<TutorialStep> steps = new ArrayList<>(Arrays.asList(
                    new TutorialStep(titles[0], descriptions[0], mediaIds[0]),
                    new TutorialStep(titles[1], descriptions[1], mediaIds[1]),
                    new TutorialStep(titles[2], descriptions[2], mediaIds[2]),
                    new TutorialStep(titles[3], descriptions[3], mediaIds[3])
            ));

            TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager(), steps);

            // The content view was set in onCreate before binding, so the pager view already
            // exists when this callback runs.
            ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
            vp.setAdapter(adapter);
            vp.setCurrentItem(0);
            // The page-change listener is added only afterwards, so the indicators for the first
            // page are set by hand here.
            updateIndicators(0);

            vp.addOnPageChangeListener(new TutorialPageListener(TutorialActivity.this, adapter));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    /**
     * Static entry point that only forwards to updateIndicators on the given activity.
     */
    public static void selectPage(TutorialActivity activity, int currentPage) {
        activity.updateIndicators(currentPage);
    }

    /**
     * Marks only the dot at currentPage as selected and switches the button text on the last page:
     * with four dots, page 3 shows tutorial_complete_setup, pages 0 to 2 show skip_tutorial.
     */
    public final void updateIndicators(int currentPage) {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setSelected(i == currentPage);
            skipButton.setText(getString(currentPage == dots.length - 1 ? R.string.tutorial_complete_setup : R.string.skip_tutorial));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back goes to NotificationActivity and finish removes this screen from the stack.
        startActivity(new Intent(this, NotificationActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The action bar's navigation action opens NotificationActivity and finishes, like back
        // but without calling super.
        ActivityUtils.setupActionBar(
                TutorialActivity.this,
                getString(R.string.setup_notifications_titletext),
                v -> {
                    startActivity(new Intent(TutorialActivity.this, NotificationActivity.class));
                    finish();
                },
                true);

        dots = new View[] {
                findViewById(R.id.dot1_img),
                findViewById(R.id.dot2_img),
                findViewById(R.id.dot3_img),
                findViewById(R.id.dot4_img),
        };

        skipButton = (Button) findViewById(R.id.skipCompl_btn);

        Intent serviceIntent = new Intent(this, MainService.class);
        // Bound through the application context, so onDestroy must unbind through the same
        // context.
        getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The binding made in onCreate is released whether or not the service is connected.
        getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Ignored until the service is connected; otherwise the tutorial is marked done, setup is
     * finished, and HomeActivity starts in a cleared task so none of the setup screens stay behind
     * it.
     */
    public void onSkipClicked(View view) {
        if (service != null) {
            service.setIsTutorialDone(true);
            service.finishSetup();

            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Plain holder for one page: a title, a description and a raw media resource id.
     */
    public static class TutorialStep {
        public String title;
        public String description;
        public int mediaId;

        public TutorialStep(String title, String description, int mediaId) {
            this.title = title;
            this.description = description;
            this.mediaId = mediaId;
        }
    }

    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        public List<TutorialStep> steps;
        /**
         * Fragments of pages currently instantiated, keyed by position; entries are added in
         * instantiateItem and dropped in destroyItem.
         */
        public SparseArray<TutorialPageFragment> pageViews = new SparseArray<TutorialPageFragment>();

        public TutorialPagerAdapter(FragmentManager fm, List<TutorialStep> steps) {
            super(fm);
            this.steps = steps;
        }

        // Builds the page of a step: its title, description and video
        @Override
        public Fragment getItem(int position) {
            TutorialStep step = steps.get(position);
            Bundle args = new Bundle();
            args.putString(TutorialPageFragment.ARG_TITLE, step.title);
            args.putString(TutorialPageFragment.ARG_DESCRIPTION, step.description);
            args.putInt(TutorialPageFragment.ARG_FRAME_FILE_ID, step.mediaId);
            TutorialPageFragment page = new TutorialPageFragment();
            page.setArguments(args);
            return page;
        }

        // Creates the page and remembers its fragment by position
        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            TutorialPageFragment frag = (TutorialPageFragment) super.instantiateItem(parent, position);
            pageViews.put(position, frag);
            return frag;
        }

        // Forgets the fragment of a destroyed page
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pageViews.remove(position);
            super.destroyItem(container, position, object);
        }

        // Number of pages
        @Override
        public int getCount() {
            // A null list yields zero pages instead of a NullPointerException.
            return steps == null ? 0 : steps.size();
        }
    }
}

/*
 * Restarts tutorial media when the pager changes page. If the newly selected page's fragment holds
 * a player that is playing, that player is torn down and the fragment's startPlayback is called;
 * TutorialActivity.selectPage then gets the position.
 */
package app.ui;

import android.media.MediaPlayer;

import androidx.viewpager.widget.ViewPager;

import app.tutorial.TutorialPageFragment;

import com.hp.wearable_template_app.activity.TutorialActivity;

public class TutorialPageListener implements ViewPager.OnPageChangeListener {
    public final TutorialActivity activity;

    public final TutorialActivity.TutorialPagerAdapter pagerAdapter;

    public TutorialPageListener(final TutorialActivity activity, final TutorialActivity.TutorialPagerAdapter pagerAdapter) {
        this.activity = activity;
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // ignored
    }

    @Override
    public void onPageSelected(final int position) {
        TutorialPageFragment pageFragment = this.pagerAdapter.pageViews.get(position);
        // A null fragment entry or a player that is not playing skips the media handling, and
        // selectPage still runs.
        if (pageFragment != null) {
            MediaPlayer mediaPlayer = pageFragment.mediaPlayer;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    if (pageFragment.mediaPlayer != null) {
                        // The prepared listener is cleared before release so no pending prepare
                        // callback reaches the released player.
                        pageFragment.mediaPlayer.setOnPreparedListener(null);
                        pageFragment.mediaPlayer.stop();
                        pageFragment.mediaPlayer.reset();
                        pageFragment.mediaPlayer.release();
                        // Nulling the field drops the released instance before startPlayback runs.
                        pageFragment.mediaPlayer = null;
                    }

                    pageFragment.startPlayback();
                }
            }
        }

        TutorialActivity.selectPage(this.activity, position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // ignored
    }
}

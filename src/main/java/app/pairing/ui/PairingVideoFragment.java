/*
 * Plays a looping video from the app's raw resources on a TextureView, with the video and the
 * prompt text picked from the paired watch model in onCreateView. preparePlayer builds the player
 * once a Surface exists. That happens in onSurfaceTextureAvailable, or in onStart or onResume when
 * the Surface outlived a pause. onPause releases the player and onSurfaceTextureDestroyed releases
 * the Surface. mainService must be set before onCreateView, or no texture listener is registered
 * and nothing plays.
 */
package app.pairing.ui;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import app.timeout.ResourceResolver;

public class PairingVideoFragment
        extends Fragment
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {

    /**
     * Null whenever no player exists; each caller of preparePlayer checks this first, so two
     * players are never prepared at once.
     */
    public MediaPlayer mediaPlayer;
    public Surface     surface;
    public MainService mainService;
    public int videoResId;

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // The listener is detached first so a prepare still in flight cannot reach onPrepared,
            // which would call start on the field after it is set to null.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surface != null && mediaPlayer == null) {
            preparePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the player only when the surface outlived the teardown in onPause(). A fresh
        // surface goes through onSurfaceTextureAvailable instead.
        if (surface != null && mediaPlayer == null) {
            preparePlayer();
        }
    }

    public final void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getActivity(), Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoResId));
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setLooping(true);
            // Returns at once; playback begins in onPrepared, and setLooping makes it repeat.
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_your_watch,
                                     container,
                                     false);

        // Without mainService no texture listener is set, so no Surface is created, no video plays
        // and the prompt keeps its layout text.
        if (mainService != null) {
            TextView pairingPrompt = (TextView) view.findViewById(R.id.text_view_pairing_prompt);
            TextureView textureView = view.findViewById(R.id.surface_view);
            textureView.setSurfaceTextureListener(this);

            // pick prompt text and pairing video by watch model
            if (ActivityUtils.matches(mainService.getPairedWatchModelId())) {
                pairingPrompt.setText(R.string.connect_watch_limerick);
                videoResId = ResourceResolver.getInstance()
                        .getRawId("limerick_pairing",
                                  mainService.getPairedWatchModelId(),
                                  getActivity().getPackageName());
            }
            else {
                pairingPrompt.setText(R.string.connect_watch_tralee);
                videoResId = ResourceResolver.getInstance()
                        .getRawId("tralee_pairing",
                                  mainService.getPairedWatchModelId(),
                                  getActivity().getPackageName());

            }
        }
        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wrapper is kept so the player can be rebuilt on onStart or onResume without
        // waiting for a new texture.
        this.surface = new Surface(surface);
        if (mediaPlayer == null) {
            preparePlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; the field is
        // nulled so onStart and onResume stop rebuilding the player.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

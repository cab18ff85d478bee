package app.tutorial;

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

import com.hp.wearable.ferrari.R;

/**
 * Plays a looping video from a raw resource on a TextureView. Playback can start only once the
 * view's surface exists, so it is started from the surface callback or on start, whichever has
 * both a surface and no player.
 */
public class TutorialPageFragment extends Fragment implements
		TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener {
	public int mFrameFileId;
	public MediaPlayer mediaPlayer;
	public Surface mSurface;

	public static final String ARG_TITLE = "ARG_TITLE";
	public static final String ARG_DESCRIPTION = "ARG_DESCRIPTION";
	public static final String ARG_FRAME_FILE_ID = "ARG_FRAME_FILE_ID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tutorial_page, container,
								  false);
		final TextView titleTextView =
				(TextView) v.findViewById(R.id.textview_title);
		final TextView descriptionTextView = (TextView) v
				.findViewById(R.id.textview_description);
		TextureView videoView =
				(TextureView) v.findViewById(R.id.surface_view);
		videoView.setSurfaceTextureListener(this);
		Bundle args = getArguments();
		titleTextView.setText(args.getString(ARG_TITLE));
		descriptionTextView.setText(args.getString(ARG_DESCRIPTION));
		mFrameFileId = args.getInt(ARG_FRAME_FILE_ID);
		return v;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface,
										  int width,
										  int height) {
		// Only starts when no player exists, so a surface that arrives again while playing doesn't
		// create a second player.
		mSurface = new Surface(surface);
		if (mediaPlayer == null) {
			startPlayback();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
											int width,
											int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mSurface.release();
		mSurface = null;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mediaPlayer.start();

	}

	public final void startPlayback() {
		try {
			mediaPlayer = new MediaPlayer();
			String path = "android.resource://" + getActivity().getPackageName() + "/" + mFrameFileId;
			mediaPlayer.setDataSource(getActivity(), Uri.parse(path));
			mediaPlayer.setSurface(mSurface);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setLooping(true);
			// Returns at once; start() is called from onPrepared. If any step throws, the trace is
			// printed and mediaPlayer stays set, so onStart won't try again.
			mediaPlayer.prepareAsync();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restarts only when the player was released on stop and the surface is still there.
		if ((mSurface != null) && (mediaPlayer == null)) {
			startPlayback();
		}
	}

	@Override
	public void onStop() {
		if (mediaPlayer != null) {
			// Cleared first so a prepare still in flight can't reach onPrepared, which reads the
			// field set to null below.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onStop();
	}
}

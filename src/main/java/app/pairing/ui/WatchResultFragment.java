/*
 * Shows the outcome of a pairing attempt as one of three screens, chosen by the VIEW_MODE_SUCCESS
 * integer in the fragment arguments: 0 success, 1 could not connect, 2 wrong watch model.
 * onCreateView binds the views, reads the arguments, and sets the image, the text and which of the
 * Next, Retry and Support buttons is visible. Next and Retry are forwarded to the host activity
 * through ResultCallbacks, which onAttach takes from the activity and onDetach clears. Support
 * loads contacts and shows them in a dialog without involving the host.
 */
package app.pairing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.util.ActivityUtils;
import app.settings.WatchConfig;
import app.ui.dialog.ContentDialog;
import app.ui.views.SupportDialogView;
import app.cloud.auth.SupportContactService;
import app.timeout.ResourceResolver;

import com.hp.wearable.ferrari.R;

import kotlin.Unit;

public class WatchResultFragment extends Fragment {

    /**
     * Null before onAttach and after onDetach; the Next and Retry listeners call it without a null
     * check.
     */
    public WatchResultFragment.ResultCallbacks callbacks;
    public Button                      nextButton;
    public Button                      retryButton;
    public Button                      supportButton;
    public TextView                    resultTitle;
    public TextView                    resultDescr;
    public ImageView                   resultImage;
    /**
     * -1 marks a missing mode and makes onCreateView throw.
     */
    public int        viewMode = -1;
    public short      pairedModelId = -1;

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_connected_result, container, false);

        resultTitle = (TextView) view.findViewById(R.id.text_watch_connect_result);
        resultDescr = (TextView) view.findViewById(R.id.text_connect_result_descr);
        resultImage = (ImageView) view.findViewById(R.id.imageview_watch);
        nextButton = (Button) view.findViewById(R.id.next_btn);
        retryButton = (Button) view.findViewById(R.id.failureRetry_btn);
        supportButton = (Button) view.findViewById(R.id.customer_support_btn);

        nextButton.setOnClickListener(nextClickListener);
        retryButton.setOnClickListener(retryClickListener);
        supportButton.setOnClickListener(supportClickListener);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getShort returns 0 when the key is absent, so pairedModelId becomes 0 rather
            // than staying -1 whenever arguments exist without that key.
            viewMode = bundle.getInt("VIEW_MODE_SUCCESS", -1);
            pairedModelId = bundle.getShort("paired_watch_model_id");
        }

        // Reached both when there are no arguments and when they lack VIEW_MODE_SUCCESS.
        if (viewMode == -1) {
            //we should not get here
            throw new IllegalStateException("View mode cannot be unknown at this point");

        } else {
            String mode;
            // A mode other than 0, 1 or 2 matches no case and leaves the layout as inflated.
            switch (viewMode) {
                case 0:
                    // The drawable suffix depends on ActivityUtils.matches(pairedModelId).
                    mode = (ActivityUtils.matches(pairedModelId) ? "_background" : "_background_on");
                    // The model id is mapped to an index, and the drawable is looked up by suffix
                    // and index; a result of 0 means none was found, and the layout image is kept.
                    int index = ResourceResolver.getInstance().indexOf(pairedModelId);
                    int resId = ResourceResolver.getInstance().getDrawableId(mode, index, getActivity().getPackageName());


                    if (resId != 0) {
                        resultImage.setImageResource(resId);
                    }
                    resultTitle.setText(R.string.connect_success_title);
                    resultDescr.setText("");

                    nextButton.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    supportButton.setVisibility(View.GONE);

                    // The cast requires an AppCompatActivity host. The action bar's up and home
                    // affordances are turned off for the success screen only; the failure modes
                    // leave them as they were.
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setHomeButtonEnabled(false);
                        actionBar.setDisplayShowHomeEnabled(false);
                    }
                    break;
                case 1:
                    resultImage.setImageResource(R.drawable.ic_warning);
                    resultTitle.setText(R.string.could_not_connect_title);
                    resultDescr.setText((ActivityUtils.matches(pairedModelId) ? R.string.could_not_connect_limerick : R.string.could_not_connect_tralee));
                    nextButton.setVisibility(View.GONE);
                    supportButton.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    resultImage.setImageResource(R.drawable.ic_warning);
                    resultTitle.setText(R.string.could_not_connect_title);
                    // Both ids are printed as four hex digits. The mask turns the signed short
                    // into its unsigned value first: -1 becomes 0xFFFF and prints FFFF, and 18
                    // prints 0012.
                    resultDescr.setText(getResources().getString(R.string.could_not_connect_wrong_model, String.format("%04X", WatchConfig.INSTANCE.featureFlags), String.format("%04X", pairedModelId & 0xFFFF)));
                    nextButton.setVisibility(View.GONE);
                    supportButton.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    break;
            }
        }

        return view;
    }


    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.onNextRequested();
        }
    };

    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.onRetryRequested();
        }
    };
    public View.OnClickListener supportClickListener = v -> {

        // Contacts are read from an asset, and the dialog is shown from the callback. The lambda
        // returns Unit because the callback is a Kotlin function type.
        SupportContactService.loadSupportContacts(getContext(), (supportContacts) -> {
            // The dialog is built from the fragment's context at the moment the contacts arrive,
            // so the fragment must still be attached then.
            new ContentDialog(getContext(), getString(R.string.customer_support_help_label),
                            new SupportDialogView(getContext(), supportContacts))
                            .dialog
                            .show();
            return Unit.INSTANCE;
        });
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ResultCallbacks; otherwise attaching fails with a
            // new ClassCastException naming the activity.
            callbacks = (ResultCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Implemented by the host activity: onRetryRequested serves the failure screen's Retry button
     * and onNextRequested the success screen's Next button.
     */
    public interface ResultCallbacks {
        void onRetryRequested();
        void onNextRequested();
    }
}

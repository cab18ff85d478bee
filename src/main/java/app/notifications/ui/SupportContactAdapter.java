/*
 * Binds each support contact to a list row with two lines. The first line names the region and
 * gives the phone number, and the number is made tappable through PhoneLinkSpan. The second line
 * gives the service hours. Row views are looked up once and cached in a ViewHolder stored as the
 * view's tag. Hours come from a fixed resource string for full-time contacts. For other contacts
 * they are built from the contact's weekday indices and 12-hour times, which formatTime converts
 * to the locale's short time style.
 */
package app.notifications.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.hp.models.dtos.SupportContacts;
import com.hp.wearable.ferrari.R;

import device.ui.CollectionAdapter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class SupportContactAdapter extends CollectionAdapter<SupportContacts.SupportContact> {

    public static final String TAG = SupportContactAdapter.class.getSimpleName();

    /**
     * This field is public because each PhoneLinkSpan reads it to launch the dialer or show a
     * toast.
     */
    public Context context4;

    public SupportContactAdapter(@NonNull Context context, @NonNull Collection<SupportContacts.SupportContact> items, @LayoutRes int layoutResaId) {
        super(context, items, layoutResaId);
        this.context4 = context;
    }

    @Override
    public void bindView(int position, @NonNull View view) {
        // A non-null tag means this view was bound before, and its labels are already found.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();

            holder.phoneLabel = view.findViewById(R.id.content_dialog_call_number_lbl);
            holder.hoursLabel = view.findViewById(R.id.content_dialog_call_hours_lbl);

            view.setTag(holder);
        }

        // Get the data object.
        SupportContacts.SupportContact data = items.get(position);

        /*
         * Phone number:
         */
        String phoneBase = context4
                .getString(R.string.support_dialog_phone_base);
        String locString;

        String pais = data.getLocation();
        // Region codes are matched regardless of case. "US" expands to a combined US / Canada
        // label. Any code not listed is shown as given, so "de" stays "de".
        switch (pais.toUpperCase()) {
            case "US":
                locString = String.format("%s / %s", context4.getString(R.string.us), context4.getString(R.string.canada));
                break;
            case "UK":
                locString = context4.getString(R.string.uk);
                break;
            case "INDIA":
                locString = context4.getString(R.string.india);
                break;
            default:
                locString = pais;
                break;
        }

        // The region label and the number are passed to the format as its first and second
        // arguments.
        String html = String.format(phoneBase, locString, data.getPhone());

        SpannableStringBuilder ssb = new SpannableStringBuilder(html);

        // The span runs from the first place the number appears to the end of the text, so
        // anything the format puts after the number is tappable too.
        int start = ssb.toString().indexOf(data.getPhone());
        ssb.setSpan(new PhoneLinkSpan(this, data), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.phoneLabel.setText(ssb, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not pass taps to the span.
        holder.phoneLabel.setMovementMethod(LinkMovementMethod.getInstance());

        /*
         * Available hours:
         */
        if (!data.getFullTimeService()) {
            String hoursBase = context4
                    .getString(R.string.support_dialog_hours_base);

            // getShortWeekdays is indexed by Calendar day constants, 1 for Sunday through 7 for
            // Saturday, so start and end days are read as those constants.
            holder.hoursLabel.setText(String.format(hoursBase,
                    DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays()[data.getStartDay()],
                    DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays()[data.getEndDay()],
                    formatTime(data.getStartHour()),
                    formatTime(data.getEndHour()),
                    data.getZone()));
        } else {
            String hoursBase = context
                    .getString(R.string.default_support_period);

            holder.hoursLabel.setText(hoursBase);
        }
    }

    /**
     * Parses a 12-hour "hh:mm a" time and reformats it in the default locale's short time style.
     * For example, "09:30 PM" becomes "21:30" where short times are 24-hour. The AM/PM marker must
     * be the English "AM" or "PM".
     */
    public final String formatTime(String time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);

        Date date = null;
        try {
            date = simpleDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A failed parse leaves date null, so the row shows a dashed placeholder instead of a
        // time.
        if (date == null) {
            Log.e(TAG, "Error when translating support time");
            return "-----";
        } else {
            // Output follows the default locale, so "09:30 PM" gives "9:30 PM" in US English.
            DateFormat shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            return shortTimeFormat.format(date);
        }
    }

    /**
     * Holds the views for list items rendered by this adapter.
     */
    public static class ViewHolder {
        public TextView phoneLabel;
        public TextView hoursLabel;

    }
}

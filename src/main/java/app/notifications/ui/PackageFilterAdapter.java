/*
 * Lists app package names, each with a checkbox whose state follows the package list mode and
 * entries held by FilterManager's store. Toggling a box hands the change to FilterManager on its
 * executor, marks the settings as changed and not uploaded, and requests node registration. The
 * package list is copied at construction, so later changes to the caller's list are not shown.
 */
package app.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import app.settings.AppSettings;
import app.sync.FilterManager;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;

import java.util.ArrayList;
import java.util.List;

public class PackageFilterAdapter
        extends BaseAdapter
        implements CompoundButton.OnCheckedChangeListener {
    public List<String> packageNames;
    public LayoutInflater inflater;
    public Context context;
    public MainService mainService;

    public PackageFilterAdapter(Context context, MainService mainService, List<String> packages) {
        this.context = context;
        this.mainService = mainService;
        this.inflater = LayoutInflater.from(context);
        this.packageNames = new ArrayList<>();

        if (packages != null) {
            this.packageNames.addAll(packages);
        }
    }

    @Override
    public int getCount() {
        return packageNames.size();
    }

    @Override
    public Object getItem(int i) {
        return packageNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        if ((view == null)) {
            view = inflater.inflate(
                    R.layout.list_item_notification_detail, viewGroup, false);
        }
        // Enabling first undoes a disable left on this recycled view by an earlier DISABLED-mode
        // bind.
        view.setEnabled(true);

        String pkgName = packageNames.get(pos);

        NotificationSourceManager sourceManager = NotificationSourceManager.getInstance();
        String label = sourceManager.getSourceLabel(context, pkgName);

        // Only the first row hides its divider; the else branch is needed because recycled views
        // keep their earlier visibility.
        if (pos == 0) {
            view.findViewById(R.id.view_divider).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
        }

        TextView tv = view.findViewById(R.id.textview_name);
        CheckBox cb = view.findViewById(R.id.checkbox_enable);
        tv.setText(label);
        // Detaching the listener keeps the setChecked calls below from being taken as a user
        // toggle for this or the previously bound package.
        cb.setOnCheckedChangeListener(null);
        cb.setTag(pkgName);

        ListMode mode = FilterManager.getInstance(context)
                .store.getListMode(FilterKind.PACKAGE);

        Boolean contains = FilterManager.getInstance(context)
                .store.getEntries(FilterKind.PACKAGE).contains(pkgName);

        // Under BLACKLIST a package in the entries shows unchecked and any other shows checked;
        // under WHITELIST it is the reverse.
        switch (mode) {
            case BLACKLIST:
                cb.setChecked(!contains);
                break;

            case WHITELIST:
                cb.setChecked(contains);
                break;
            case DISABLED:
                cb.setChecked(false);
                // In DISABLED mode, every row is shown unchecked and disabled.
                view.setEnabled(false);
                break;
        }

        cb.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        String pktName = (String) button.getTag();
        // Rows bound without a package name are ignored.
        if (pktName == null || pktName.isEmpty()) {
            return;
        }

        FilterManager filterManager = FilterManager.getInstance(context);
        // The filter update runs on the manager's executor and execute returns at once, so the
        // settings below may be saved and registration requested before the update has finished.
        filterManager.executor.execute(() -> filterManager.setPackageFilter(pktName, isChecked));

        AppSettings settings = new AppSettings(context);
        settings.load();
        settings.hasUploaded = false;
        settings.lastChangeTime = System.currentTimeMillis();
        settings.save();

        mainService.requestNodeRegistration();
    }
}

/*
 * Lists installed applications that the user can exclude, each shown as a row with an icon and a
 * switch whose state is saved in the default shared preferences under the package name. onCreate
 * sets the theme and loads the four exclusion arrays, then starts LoadAppsTask. That task builds
 * the filtered, label-sorted list with getFilteredApplications off the main thread and hands it to
 * ApplicationAdapter. The row switches and the select-all switch both read and write those
 * per-package booleans.
 */
package com.calnotro.frontflashnotification;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FFN_InstalledApplications extends ListActivity {

    ListView listView;
    SharedPreferences preferences;
    //Array of system applications to be excluded
    String systemExclusions[];
    //Array of particular applications Exclusions
    String defaultExclusions[];
    //Array of applications to be excluded (editable by user)
    String userExclusions[];
    //Array of applications to be included (editable by user)
    String userInclusions[];

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // set theme
        switch (preferences.getInt("apk_theme", 0)) {
            // Theme index 0 selects the light style and any other stored value the dark one; this
            // must run before setContentView so the inflated views use the theme.
            case 0: {
                setTheme(R.style.FFN);
                break;
            }
            default: {
                setTheme(R.style.FFN_dark);
                break;
            }
        }

        setContentView(R.layout.ffn_installedapplications);
        final ImageView back = findViewById(R.id.back);
        final Switch toggle = findViewById(R.id.applications_list_toggle_all);

        listView = findViewById(android.R.id.list);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The select-all switch walks every adapter position and sets each enabled row switch to
        // the new state. Each change then goes through that row's listener and is saved to
        // preferences.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                listView.smoothScrollToPosition(0);
                buttonView.setText(isChecked ? getString(R.string.installed_applications_toggle_deselect) : getString(R.string.installed_applications_toggle_select));
                for (int n = 0; n < listView.getCount(); n++) {
                    View v = getViewAtPosition(n, listView);
                    Switch apk_switch = v.findViewById(R.id.apk_enable_exclusion);
                    // Disabled switches are the defaultExclusions rows, which stay checked
                    // whatever the toggle says; only switches whose state differs are set.
                    if (apk_switch.isEnabled()) {
                        if (isChecked != apk_switch.isChecked())
                            apk_switch.setChecked(isChecked);
                    }
                }
            }
        });

        //Get the current Exclusion Lists
        // system applications
        systemExclusions = getResources().getStringArray(R.array.system_exclusions);
        //Add the default Dialer to the systemExclusions array
        systemExclusions[0] = getResources().getString(R.string.DFT_missingCall_PackageName);

        //Add the default SMS App to the systemExclusions array
        try {
            // Slot 0 now holds the dialer package and slot 1 takes the default SMS package, so the
            // array resource needs at least two entries. getDefaultSmsPackage may return null,
            // which leaves an entry that matches no package.
            systemExclusions[1] = Telephony.Sms.getDefaultSmsPackage(this);
        } catch (Exception e) {
            // If the lookup throws, the default SMS package name from resources is used instead.
            systemExclusions[1] = getResources().getString(R.string.DFT_SMS_PackageName);
        }

        //specific System applications
        defaultExclusions = getResources().getStringArray(R.array.default_exclusions);
        //user applications
        userExclusions = getResources().getStringArray(R.array.user_exclusions);
        //user applications
        userInclusions = getResources().getStringArray(R.array.user_inclusions);

        // The thread pool executor lets the list build in parallel rather than queue behind other
        // AsyncTasks in the process.
        LoadAppsTask loadAppsTask = new LoadAppsTask(this);
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the list in three steps: onPreExecute shows a progress dialog on the main thread,
     * doInBackground builds the adapter from getFilteredApplications on a worker thread, and
     * onPostExecute attaches the adapter and closes the dialog.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        ApplicationAdapter adapter;
        final Context context;
        ProgressDialog progressDialog;

        LoadAppsTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected Void doInBackground(Void... args) {
            adapter = new ApplicationAdapter(context, R.layout.ffn_installedapplication_exclusion, getFilteredApplications());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When the activity is already finishing, no dialog is shown and progressDialog stays
            // null, which onPostExecute checks before dismissing.
            if (!isFinishing()) {
                // preparing and display of the loading windows ProgressDialog.show
                progressDialog = ProgressDialog.show(context, null, getString(R.string.FFN_loading_installed_applications));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // We display the list of installed applications
            setListAdapter(adapter);
            listView = getListView();

            // if the loading window ProgressDialog is active, we close it
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Binds each ApplicationInfo to a row made of an icon and a switch. The switch carries the
     * label as its text and is tagged with the package name, and a single shared listener saves
     * its state.
     */
    class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {

        final CompoundButton.OnCheckedChangeListener checkListener;
        final List<ApplicationInfo> apps;
        final Context context;
        final int layoutResId;

        ApplicationAdapter(Context ctx, int layoutResourceId, List<ApplicationInfo> applicationsList) {
            super(ctx, layoutResourceId, applicationsList);
            context = ctx;
            apps = applicationsList;
            layoutResId = layoutResourceId;

            // init the OnCheckedListener for the adapter switches
            checkListener = new CompoundButton.OnCheckedChangeListener() {
                // The tagged package name is the preference key and isChecked is the stored value;
                // apply writes in the background.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // save to SharedPrefs using preference's package name as a key
                    SharedPreferences.Editor edit = preferences.edit();
                    if (isChecked) {
                        edit.putBoolean((String) buttonView.getTag(), true);
                    } else {
                        edit.putBoolean((String) buttonView.getTag(), false);
                    }
                    edit.apply();
                }
            };
        }

        @Override
        public int getCount() {
            return (apps != null) ? apps.size() : 0;
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return (apps != null) ? apps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackageManager pm = context.getPackageManager();
            // get the list item to be in turn populated
            ApplicationInfo entry = apps.get(position);
            //entry is -hypothetically- never null but just in case
            if (entry != null) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (vi != null)
                        convertView = vi.inflate(layoutResId, null);
                }

                if (convertView != null) {
                    ImageView applicationIcon = convertView.findViewById(R.id.apk_icon);
                    if (applicationIcon != null) {
                        if (entry.loadIcon(pm) != null)
                            applicationIcon.setImageDrawable(entry.loadIcon(pm));
                    }
                    Switch enableExclusion = convertView.findViewById(R.id.apk_enable_exclusion);
                    if ((enableExclusion != null) && entry.packageName != null) {
                        enableExclusion.setText(entry.loadLabel(pm));
                        // The tag is set before setChecked, so on a recycled row any listener
                        // already attached writes under this row's package, not the previous one.
                        enableExclusion.setTag(entry.packageName);
                        //Find if the app is already in the exclusion list
                        if (Arrays.asList(defaultExclusions).contains(entry.packageName)) {
                            // Packages in defaultExclusions are shown checked and locked; their
                            // preference is neither read nor written here.
                            enableExclusion.setEnabled(false);
                            enableExclusion.setChecked(true);
                        } else {
                            enableExclusion.setEnabled(true);
                            enableExclusion.setChecked(preferences.getBoolean(entry.packageName, false));
                        }
                        // The listener is attached after setChecked, so on a freshly inflated row
                        // the initial state is not written back to preferences.
                        enableExclusion.setOnCheckedChangeListener(checkListener);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Returns the row view for an adapter position. A visible row comes from the ListView
     * children; any other row is inflated by the adapter with no recycled view. For example, if
     * the first visible position is 5 and there are 8 children, last is 12: position 7 returns
     * child 2, and position 20 returns a new view that is not on screen.
     */
    View getViewAtPosition(int pos, ListView listView) {

        final int first = listView.getFirstVisiblePosition();

        final int last = first + listView.getChildCount() - 1;

        if (pos < first || pos > last) {
            return listView.getAdapter().getView(pos, null, listView);
        }

        return listView.getChildAt(pos - first);
    }

    /**
     * Drops a package if it is this app or is in systemExclusions. Otherwise it is kept if it is
     * in defaultExclusions, has a launcher activity or is in either user list; failing those, it
     * is kept unless it is a system app that has not been updated. For example, a preinstalled
     * package with no launcher entry is dropped, but the same package after an update is kept.
     */
    List<ApplicationInfo> getFilteredApplications() {

        final PackageManager pm = getPackageManager();
        final PackageItemInfo.DisplayNameComparator dnc = new PackageItemInfo.DisplayNameComparator(pm);

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> listInfo = pm.queryIntentActivities(mainIntent, 0);

        // There is one slot per resolved activity. Entries skipped below stay null, and a package
        // with several launcher activities appears more than once; neither case changes the
        // contains lookups.
        String launcherExclusions[] = new String[listInfo.size()];
        int indice = 0;
        for (ResolveInfo info : listInfo) {
            if (info.activityInfo != null && info.activityInfo.packageName != null && !info.activityInfo.packageName.equals("")) {
                launcherExclusions[indice] = info.activityInfo.packageName;
                indice++;
            }
        }

        final ArrayList<ApplicationInfo> data = new ArrayList<>();

        final List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        //Sort the applications list
        Collections.sort(applications, new Comparator<ApplicationInfo>() {
            // Sorts by display label through the PackageManager comparator; a null entry compares
            // equal to anything and is skipped in the loop below.
            public int compare(final ApplicationInfo lhs, final ApplicationInfo rhs) {
                if (lhs == null || rhs == null)
                    return 0;
                return dnc.compare(lhs, rhs);
            }
        });

        SharedPreferences.Editor edit = preferences.edit();

        for (final ApplicationInfo application : applications) {
            if (application != null && application.packageName != null && !application.packageName.equals("")) {
                final String pkg = application.packageName;
                if (pkg.equals(this.getPackageName()) ||
                        Arrays.asList(systemExclusions).contains(pkg))
                    continue; //My own package and system exclusions must not be listed

                //Include to avoid filters
                if (Arrays.asList(defaultExclusions).contains(pkg) ||
                        Arrays.asList(launcherExclusions).contains(pkg) ||
                        Arrays.asList(userExclusions).contains(pkg) ||
                        Arrays.asList(userInclusions).contains(pkg)) {
                } else {
                    if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                            (application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                        continue; //The package is a system app (non-updated to a user app)
                }

                //Get preference value if the app is in user preferences
                if ((Arrays.asList(userExclusions).contains(pkg))) {
                    // A package in user_exclusions with no stored value is saved as checked
                    // (true); an existing value is written back unchanged.
                    edit.putBoolean(pkg, preferences.getBoolean(pkg, true));
                }

                if ((Arrays.asList(userInclusions).contains(pkg))) {
                    // A package in user_inclusions defaults to unchecked. If it is also in
                    // user_exclusions and has no stored value, this later put of false wins.
                    edit.putBoolean(pkg, preferences.getBoolean(pkg, false));
                }

                data.add(application);
            }
        }
        edit.apply();
        return data;
    }
}

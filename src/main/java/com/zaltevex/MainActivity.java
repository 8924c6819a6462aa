/*
 * Lists the installed apps in a searchable list and lets the user copy an app's APK into this
 * app's storage folder, then either show the saved path or offer it in a share chooser.
 * onViewCreated sets up a banner and an interstitial ad, links the search box to the adapter's
 * filter and starts LoadApps, which reads the packages off the main thread and builds the adapter
 * when done. A row's download or share button stores the chosen label, APK file and mode in shared
 * fields, and shareApkFile runs once the write-storage check passes, either at once or from
 * onRequestPermissionsResult. Interstitials are attempted on row taps and on each copy, and are
 * reloaded after each one opens or closes.
 */
package com.zaltevex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class MainActivity extends Fragment {

    private String TAG = MainActivity.class.getName();
    /**
     * Filled by LoadApps and sorted in the natural order of CustomComparator; the same list object
     * becomes the adapter's full list.
     */
    private ArrayList<CustomComparator> appsList;
    private InterstitialAd mInterstitialAd;

    AppCompatEditText editText;
    private ListView mListView;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onViewCreated, so the ad and
     * package setup can use it.
     */
    Context mContext;
    private ProgressBar progressBar;
    private MyAdapter myAdapter;

    /**
     * apkFile and appName hold the row tapped last; onRequestPermissionsResult reads them later,
     * so a second tap before the permission answer replaces the first choice.
     */
    private File apkFile;
    private String appName;

    /**
     * True when the download button was tapped and false for share; it decides whether the path
     * alert or the share chooser follows the copy.
     */
    private boolean bFromDownload;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AdView mAdView = view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mAdView.loadAd(adRequest);

        // The interstitial is built here but is shown only after it has finished loading; see
        // showAds.
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());

        // Reloading on open and on close means a new ad starts loading as soon as one is used, so
        // a later showAds call can find one ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
                mInterstitialAd.loadAd(new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build());
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build());
            }
        });

        // Shows an ad only if the interstitial has already loaded; otherwise the call does
        // nothing.
        showAds();

        mListView = view.findViewById(R.id.app_list);
        progressBar = view.findViewById(R.id.pBarLoadApps);
        editText = view.findViewById(R.id.app_search_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter exists only once the app list has been loaded
                if (myAdapter == null) {
                    return;
                }
                String searchString = s.toString();
                // An empty query restores the full list, because filter("") refills appsSearch
                // with every app.
                if (TextUtils.isEmpty(searchString)) {
                    myAdapter.filter("");
                } else {
                    myAdapter.filter(searchString);
                }
            }
        });
        // Until its onPostExecute runs, myAdapter stays null and typed text is ignored.
        new LoadApps().execute();
    }

    /**
     * Gathers the installed apps on a background thread and hands them to a new adapter on the
     * main thread.
     */
    public class LoadApps extends AsyncTask<Void, Void, Void> {

        private PackageManager manager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            manager = mContext.getPackageManager();
            // A new list is made for each run, so a repeated load does not append to old entries.
            appsList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<ApplicationInfo> pkgAppsList = manager.getInstalledApplications(0);

            for (ApplicationInfo app : pkgAppsList) {
                CustomComparator customComparator = new CustomComparator();
                // The mask is FLAG_SYSTEM (1) OR FLAG_UPDATED_SYSTEM_APP (128), that is 129; any
                // app with either bit set is tagged "System App", and an app with both bits clear
                // is "Installed App".
                if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0) {
                    customComparator.setName("System App");
                } else {
                    customComparator.setName("Installed App");
                }
                // Label and icon loading happen here on the worker thread rather than in getView.
                customComparator.setLabel(app.loadLabel(manager).toString());
                customComparator.setIcon(app.loadIcon(manager));
                // sourceDir is the path of the installed APK, which is the file later copied.
                customComparator.setApkFile(new File(app.sourceDir));

                customComparator.setPkgName(app.packageName);

                appsList.add(customComparator);
            }
            Collections.sort(appsList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // Text already in the search box is not applied here; the adapter starts with every
            // app until the text changes again.
            myAdapter = new MyAdapter(mContext, R.layout.app_list_item, appsList);
            mListView.setAdapter(myAdapter);
        }
    }

    /**
     * Keeps apps as the full list and appsSearch as the filtered view; getCount and getView read
     * only appsSearch, so the base ArrayAdapter's own list is never used.
     */
    private class MyAdapter extends ArrayAdapter<CustomComparator> {

        private ArrayList<CustomComparator> apps;
        private ArrayList<CustomComparator> appsSearch;
        private Context mContext;

        MyAdapter(@NonNull Context context, int resource, ArrayList<CustomComparator> list) {
            // No list is passed to the base class, which is why getCount is overridden to report
            // the filtered size.
            super(context, resource);
            this.mContext = context;
            this.apps = list;
            this.appsSearch = new ArrayList<>();
            // A separate copy, so that clearing appsSearch in filter leaves apps, and through it
            // appsList, intact.
            this.appsSearch.addAll(apps);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_list_item, parent, false);

            ((ImageView) convertView.findViewById(R.id.item_app_icon)).setImageDrawable(appsSearch.get(position).getIcon());
            ((TextView) convertView.findViewById(R.id.item_app_label)).setText(appsSearch.get(position).getLabel() + " (" + appsSearch.get(position).getName() + ")");
            ((TextView) convertView.findViewById(R.id.item_app_package_label)).setText(appsSearch.get(position).getPkgName());

            // Click listeners are set again on every getView call, so a recycled row always acts
            // on its current position in the filtered list.
            convertView.findViewById(R.id.item_app_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bFromDownload = true;
                    appName = appsSearch.get(position).getLabel();
                    apkFile = appsSearch.get(position).getApkFile();

                    // shareApkFile runs now only when checkAndRequest returns true; both buttons
                    // and the permission callback use the same request code, 101.
                    if (PermissionsUtils.checkAndRequest(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            101, mContext.getString(R.string.dialog_message_why_permission), null)) {
                        shareApkFile();
                    }
                }
            });

            convertView.findViewById(R.id.item_app_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bFromDownload = false;
                    appName = appsSearch.get(position).getLabel();
                    apkFile = appsSearch.get(position).getApkFile();

                    if (PermissionsUtils.checkAndRequest(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            101, mContext.getString(R.string.dialog_message_why_permission), null)) {
                        shareApkFile();
                    }
                }
            });

            // A tap anywhere else on the row only tries to show an interstitial.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAds();
                }
            });

            return convertView;
        }

        /**
         * Case-insensitive substring match on the label in the default locale, keeping the order
         * of apps; for example "cam" keeps both "Camera" and "Webcam" and drops "Maps".
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            appsSearch.clear();
            if (charText.length() == 0) {
                appsSearch.addAll(apps);
            } else {
                for (CustomComparator app : apps) {
                    if (app.getLabel().toLowerCase(Locale.getDefault()).contains(charText)) {
                        appsSearch.add(app);
                    }
                }
            }
            // Makes the list view read getCount and getView again from the new appsSearch.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return appsSearch.size();
        }
    }

    /**
     * Copies the chosen APK into the app folder, then after a delay shows either its path or a
     * share chooser.
     */
    private void shareApkFile() {
        showAds();

        // The label is appended to getAppPath with no separator added, so the label "Maps" gives
        // getAppPath followed by "Maps.apk"; two apps with the same label map to the same file
        // name.
        final File destinationFile = new File(FileUtility.getAppPath(mContext) + appName + ".apk");
        final File sourceFile = apkFile;
        final boolean fromDownload = bFromDownload;
        // The copy runs in the background, so a large package does not freeze the screen, and uses
        // the app and choice of this tap even if another row is tapped meanwhile. The dialog
        // appears once it is done. On IOException no dialog is shown and the error is only
        // logged.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // copyFile replaces any file already at the destination.
                    FileUtils.copyFile(sourceFile, destinationFile);
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "shareApkFile: " + e.getLocalizedMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean copied) {
                // Nothing is shown once the user has left or rotated the screen.
                if (!copied || !isAdded()) {
                    return;
                }
                // The copy has already finished here; the wait dialog only covers the fixed delay
                // that follows.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();
                // The 3000 ms delay passes before the dialog closes and the result is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment may have been detached during the
                        // delay, and getActivity or startActivity would then fail.
                        if (!isAdded()) {
                            return;
                        }
                        dialog.dismiss();

                        if (fromDownload) {
                            showAlertForPath(destinationFile.getAbsolutePath());
                        } else {
                            // The chooser opens only if the copied file is still on disk.
                            if (destinationFile.exists()) {
                                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                                intentShareFile.setType("application/vnd.android.package-archive");
                                intentShareFile.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", destinationFile));
                                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
                                startActivity(Intent.createChooser(intentShareFile, "Share File"));
                            }
                        }
                    }
                }, 3000);
            }
        }.execute();
    }

    /*
   Method for showing advertisement
    */
    private void showAds() {
        // isLoaded guards the show call, so nothing appears while an ad is still loading or has
        // failed to load.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Shows a dialog titled as downloaded, with the saved file's absolute path in its message and
     * one OK button that closes it.
     */
    private void showAlertForPath(String absolutePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_downloaded)
                .setMessage(getString(R.string.str_path, absolutePath))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any requestCode is handled the same way, and only the first grant result is read.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal is accepted and not asked again. Once granted, the copy uses whichever app was
        // tapped last.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && PermissionsUtils.checkAndRequest(
                getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                101,
                mContext.getString(R.string.dialog_message_why_permission),
                null)) {
            shareApkFile();
        }
    }

    /**
     * Shows the interstitial only when it is loaded, exactly as showAds does, but is public so
     * callers outside this class can use it.
     */
    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}

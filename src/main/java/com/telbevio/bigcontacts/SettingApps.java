/*
 * Shows installed apps in two lists, enabled and remaining, plus a notification volume slider and
 * arrows that move between option pages. When the static cache installedApps is empty, onResume
 * shows a spinner and posts getAllApps half a second later. getAllApps fills the cache from the
 * package manager and calls updatePackages, which sorts the cache, splits it into modelListEnabled
 * and modelList, and refreshes both adapters. The lists and adapters are static and created in
 * onCreate, so updatePackages can also run from the "reloadapps" broadcast but only after
 * onCreate. Each navigation button sets ActivityMain.status and optionPage before starting the
 * next screen, and onPause reads status to decide whether to finish.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingApps extends Activity {
    /**
     * Holds the most recently created instance; resize, dialogs and the navigation handlers all
     * read it.
     */
    static Context context;
    static ArrayList<Model> modelList;
    static ArrayList<Model> modelListEnabled;
    static CustomListAdapter adapter;
    static CustomListAdapter adapterenabled;
    /**
     * Cache of scanned packages that outlives any one instance, refilled only when it is empty on
     * resume or when the refresh button is pressed.
     */
    static ArrayList<ActivityMain.PInfo> installedApps = new ArrayList<>();
    /**
     * Edge length in pixels of the square bitmap each icon is scaled to, whatever its aspect
     * ratio.
     */
    static int appiconsize = 48;
    /**
     * Created on the thread that builds the activity, so posted runnables run there and the
     * package scan blocks the UI while it runs.
     */
    final Handler handler = new Handler();
    /**
     * Shared by the refresh button, onResume and the broadcast receiver; whichever dialog was
     * created last is the one they dismiss.
     */
    ProgressDialog pd = null;
    boolean looping = false;
    static String TAG = "VEDOPOCO";
    ListView list;
    ListView listenabled;
    private SeekBar volumeControl;

    /**
     * On a "Msg" local broadcast with command "reloadapps", the lists are rebuilt from the
     * existing cache without rescanning packages, and any open spinner is closed.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("command");
            if (cmd.equals("reloadapps")) {
                Log.d(TAG, "-SettingApps::onNotice():reloadapps:" + cmd);
                updatePackages();
                try {
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "SettingApps::onClickRefreshApps(pd.dismiss):ERROR:" + e.getMessage());
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because the static helpers and the click handlers below read it.
        context = this;
        Log.d(TAG, "SettingApps::onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setapps);

        modelListEnabled = new ArrayList<>();
        modelList = new ArrayList<>();
        // Each adapter wraps the same list object that updatePackages clears and refills in place,
        // so notifyDataSetChanged alone is enough to redraw it.
        adapterenabled = new CustomListAdapter(getApplicationContext(), modelListEnabled, 2);
        adapter = new CustomListAdapter(getApplicationContext(), modelList, 2);

        listenabled = findViewById(R.id.listenabled);
        listenabled.setAdapter(adapterenabled);

        list = findViewById(R.id.list);
        list.setAdapter(adapter);
        try {
            Log.d(TAG, "SettingApps::registerReceiver()");
            IntentFilter iff = new IntentFilter("Msg");
            // Paired with the unregister call in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver((onNotice), iff);
        } catch (Exception e) {
        }
        ImageButton butrefresh = findViewById(R.id.butrefresh);
        butrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The spinner cannot be cancelled, so the user cannot act on half-built lists
                    // during a rescan.
                    pd = new ProgressDialog(SettingApps.context);
                    pd.setMessage(SettingApps.context.getResources().getString(R.string.wait_message));
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setCancelable(false);
                    pd.show();
                } catch (Exception e) {
                }
                Runnable r1 = new Runnable() {
                    public void run() {
                        try {
                            looping = true;
                            getAllApps(context);
                            pd.cancel();
                            pd.dismiss();
                        } catch (Exception e) {
                            Log.d(TAG, "ImportActivity::onCreate:r1:ERROR:" + e.getMessage());
                        }
                    }
                };
                // The 500 ms delay lets the dialog draw before the scan takes over the same
                // thread.
                handler.postDelayed(r1, 500);
            }
        });

        volumeControl = findViewById(R.id.volumebar);
        // The bar and the label both start from the shared value, shown as a percentage.
        volumeControl.setProgress(ActivityMain.volume);
        TextView volumeperc = findViewById(R.id.volumeperc);
        volumeperc.setText(ActivityMain.volume + "%");

        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shared value and label follow the drag live; the value is saved only when
                // the thumb is released.
                ActivityMain.volume = progress;
                TextView volumeper = findViewById(R.id.volumeperc);
                volumeper.setText(ActivityMain.volume + "%");
                Log.d(TAG, "OptionsActivity::onProgressChanged:volume:" + ActivityMain.volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "OptionsActivity::onStopTrackingTouch:volume:" + ActivityMain.volume);
                // Saved under key "volume" in the preferences file named by TAG, opened through
                // MyService.context, so that context must already be set; commit writes
                // synchronously.
                SharedPreferences getPrefs = MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = getPrefs.edit();
                e.putInt("volume", ActivityMain.volume);
                e.commit();

                // setNotificationVolume takes the percentage and scales it to the alarm stream.
                MyService.setNotificationVolume(SettingApps.context, ActivityMain.volume, true);

            }
        });

        // While pressed, the button is tinted with a quarter-alpha black overlay, which is removed
        // on release or cancel.
        final ImageButton imageHelp = findViewById(R.id.imageHelp);
        imageHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        imageHelp.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Fall through
                    case MotionEvent.ACTION_CANCEL:
                        imageHelp.clearColorFilter();
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        imageHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelpTool.openHelpChoiceDialog(context);
            }
        });

        final ImageButton imageHelp2 = findViewById(R.id.imageHelp2);
        imageHelp2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        imageHelp2.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Fall through
                    case MotionEvent.ACTION_CANCEL:
                        imageHelp2.clearColorFilter();
                        break;
                }
                return false;
            }
        });

        imageHelp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video name ends in the current page number; for example, page 2 opens
                // "videoOPZIONI2".
                ActivityMain.goToYouTubePage(context, "videoOPZIONI" + ActivityMain.optionPage);
            }
        });

        TextView text_error = findViewById(R.id.textError);
        text_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Element 1 of the warnings array is parsed as a numeric warning id, and its
                // position in ActivityHelpTool.items selects the help item; if the id is not in
                // items, the tap does nothing.
                String courtesyMessage[] = ActivityMain.getSpecialWarnings(context);
                int warning = Integer.parseInt(courtesyMessage[1]);
                int index;
                for (index = 0; index < ActivityHelpTool.items.length; ++index)
                    if (ActivityHelpTool.items[index] == warning) break;
                if (index < ActivityHelpTool.items.length) {
                    ActivityHelpTool.help_item_index = index;
                    ActivityHelpTool.prev_help_item_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });

        ImageButton imageGoLeft = findViewById(R.id.imageGoLeft);
        imageGoLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the help screen and resets the option page counter to 0.
                ActivityMain.optionPage = 0;
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
                Intent intent = new Intent(context, ActivityHelpScreen.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ImageButton imageleft = findViewById(R.id.imageLeft);
        imageleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                // The page counter is decremented before ActivityOptions starts, so that screen
                // opens on the previous page.
                ActivityMain.optionPage--;
                Intent intent = new Intent(context, ActivityOptions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ImageButton imageright = findViewById(R.id.imageRight);
        imageright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 leads to the contacts list as page 3; any other page leads to the next
                // options page, so page 1 goes to ActivityOptions at page 2.
                if (ActivityMain.optionPage == 2) {
                    ActivityMain.status = ActivityMain.Status.SET_CONTACTS_PAGE;
                    ActivityMain.optionPage++;
                    Intent intent = new Intent(context, ActivityContactsList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                    ActivityMain.optionPage++;
                    Intent intent = new Intent(context, ActivityOptions.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        ImageButton imageGoright = findViewById(R.id.imageGoRight);
        imageGoright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to options page 6.
                ActivityMain.optionPage = 6;
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                Intent intent = new Intent(context, ActivityOptions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "SettingApps::onPause(" + ActivityMain.status + ")");

        // Every navigation handler changes status before it starts another screen, so leaving that
        // way finishes this activity; a pause that leaves status on either apps page keeps it
        // alive.
        if ((ActivityMain.status != ActivityMain.Status.SET_APPS_PAGE) &&
            (ActivityMain.status != ActivityMain.Status.SET_NOTIFYAPP_PAGE)) {
            finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "SettingApps::onResume()");
        TextView text_error = findViewById(R.id.textError);
        String courtesy_message[] = ActivityMain.getSpecialWarnings(context);
        // A non-empty first element is shown after the warning prefix; an empty one hides the
        // field.
        if (!courtesy_message[0].equals("")) {
            text_error.setVisibility(View.VISIBLE);
            text_error.setText(getResources().getString(R.string.warning) + courtesy_message[0]);
        } else {
            text_error.setVisibility(View.GONE);
        }

        TextView title = findViewById(R.id.listenabledtitle);
        // Both pages use the same lists; only the title differs on the notify-app page.
        if (ActivityMain.status == ActivityMain.Status.SET_NOTIFYAPP_PAGE) {
            title.setText(getResources().getString(R.string.opt_chooseappforcalling));
        } else
            title.setText(getResources().getString(R.string.listenabledtitle));

        // Scans only when the cache is empty; later resumes reuse the cached packages.
        if (installedApps.size() == 0) {
            try {
                pd = new ProgressDialog(context);
                pd.setMessage(context.getResources().getString(R.string.wait_message));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
            } catch (Exception e) {
                Log.d(TAG, "SettingApps::onCreate:progressDialog:ERROR:" + e.getMessage());
            }
            Runnable r1 = new Runnable() {
                public void run() {
                    try {
                        looping = true;
                        getAllApps(context);
                        pd.cancel();
                        pd.dismiss();
                    } catch (Exception e) {
                        Log.d(TAG, "ImportActivity::onCreate:r1:ERROR:" + e.getMessage());
                    }
                }
            };
            handler.postDelayed(r1, 500);

        }
        // Fills the lists right away from whatever the cache holds, which may be empty; the
        // delayed scan then calls updatePackages again when it finishes.
        updatePackages();
        // The help dialog is checked unless further warnings have been turned off.
        if (!ActivityMain.nomorewarnings)
            ActivityHelpTool.checkHelpDialogue(context);
        super.onResume();
    }

    /**
     * Sorts the cache by upper-cased app name, then sorts each app into the enabled or remaining
     * list. On the notify-app page, only the package equal to notifyingAppname is enabled. On
     * other pages, every package that isNotifyingApp accepts is enabled.
     */
    public static void updatePackages() {
        // Both lists are cleared first, so each call rebuilds them from scratch rather than adding
        // to earlier results.
        Log.d(TAG, "SettingApps::updatePackages(status:" + ActivityMain.status + ")");
        modelListEnabled.clear();
        modelList.clear();
        try {
            // Comparing upper-cased names ignores case; for example, "maps" and "Camera" compare
            // as "MAPS" and "CAMERA", so Camera comes first. If sorting throws, the lists are
            // still filled in cache order.
            Collections.sort(installedApps, new Comparator<ActivityMain.PInfo>() {
                @Override
                public int compare(ActivityMain.PInfo p1, ActivityMain.PInfo p2) {
                    return p1.appname.toUpperCase()
                            .compareTo(p2.appname.toUpperCase());
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "SettingApps::updatePackages:Collections.sort:" + e.getMessage());
        }
        for (int i = 0; i < installedApps.size(); i++) {
            String appname = installedApps.get(i).appname;
            String pgkname = installedApps.get(i).pname;
            Model model = new Model();
            model.setName(appname);
            model.setPkgName(pgkname);
            // Every icon is converted to a bitmap again on each rebuild.
            model.setImage(ActivityMain.drawableToBitmap(installedApps.get(i).icon));
            // On the notify-app page only one package can be enabled, the one that exactly equals
            // notifyingAppname.
            if (ActivityMain.status != ActivityMain.Status.SET_NOTIFYAPP_PAGE) {
                if (ActivityMain.isNotifyingApp(pgkname)) {
                    model.setNotifyStatus(true);
                    modelListEnabled.add(model);
                } else {
                    model.setNotifyStatus(false);
                    modelList.add(model);
                }
            } else {
                if (pgkname.equals(ActivityMain.notifyingAppname)) {
                    model.setNotifyStatus(true);
                    modelListEnabled.add(model);
                } else {
                    model.setNotifyStatus(false);
                    modelList.add(model);
                }
            }
        }
        // Both adapters are notified because any app may have moved from one list to the other.
        adapterenabled.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Casts without checking, so callers must pass a BitmapDrawable. Scales to size by size
     * without filtering and ignores the aspect ratio, using resources from the static context.
     */
    private static Drawable resize(Drawable image, int size) {
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, size, size, false);
        return new BitmapDrawable(context.getResources(), bitmapResized);
    }

    /**
     * Rebuilds the static cache from the package manager, reading each package's label, name,
     * version and icon. A failure on one package is logged and the loop moves on to the next. When
     * the loop finishes, the lists are rebuilt through updatePackages, so onCreate must already
     * have created the lists and adapters.
     */
    public static void getAllApps(Context context) {
        Drawable appicon;
        Bitmap bitmap;
        Bitmap bitmapResized;
        try {
            Log.d(TAG, "SettingApps::getAllApps()");
            // The cache is cleared before scanning, so an error that stops the loop leaves it
            // partly filled.
            installedApps.clear();
            List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packageList.size(); i++) {
                PackageInfo packageInfo = packageList.get(i);
                ActivityMain.PInfo newInfo = null;
                try {
                    newInfo = new ActivityMain.PInfo();
                } catch (OutOfMemoryError oome) {
                    Log.d(TAG, "SettingApps::scanInstalledApps:OUTOFMEMORYERROR:" + oome.getMessage());
                    System.gc();
                    // If the info object cannot be allocated, that package is skipped.
                    continue;
                } catch (Exception ex) {
                    Log.d(TAG, "SettingApps::scanInstalledApps:ERRORALLOCATION:" + ex.getMessage());
                    System.gc();
                    continue;
                }
                // If loading fails partway through, the entry is still added below with only the
                // fields set before the failure, so its icon can be null.
                try {
                    newInfo.appname = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    newInfo.pname = packageInfo.packageName;
                    newInfo.versionName = packageInfo.versionName;
                    newInfo.versionCode = packageInfo.versionCode;

                    appicon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                    if (appicon instanceof BitmapDrawable) {
                        newInfo.icon = resize(appicon, appiconsize);
                    } else {
                        // Other drawables, such as vector or adaptive icons, are drawn onto an
                        // ARGB_8888 bitmap at their intrinsic size and then scaled; if the
                        // intrinsic size is not positive, createBitmap throws, and the catch below
                        // logs it.
                        bitmap = Bitmap.createBitmap(appicon.getIntrinsicWidth(), appicon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        appicon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        appicon.draw(canvas);
                        bitmapResized = Bitmap.createScaledBitmap(bitmap, appiconsize, appiconsize, false);
                        newInfo.icon = new BitmapDrawable(context.getResources(), bitmapResized);
                    }
                } catch (OutOfMemoryError oome) {
                    Log.d(TAG, "SettingApps::scanInstalledApps:ERRORLOADINGAPP(OUTOFMEMORYERROR):" + oome.getMessage());
                    System.gc();
                } catch (Exception ex) {
                    Log.d(TAG, "SettingApps::scanInstalledApps:ERRORLOADINGAPP:" + ex.getMessage());
                    System.gc();
                }

                try {
                    installedApps.add(newInfo);
                } catch (Exception ex) {
                    Log.d(TAG, "SettingApps::scanInstalledApps:ERRORADDINGAPP:" + ex.getMessage());
                    System.gc();
                }
            }
            // Reached only if the loop completes without an uncaught error.
            updatePackages();
        } catch (OutOfMemoryError oome) {
            Log.d(TAG, "SettingApps::getInstalledApps:OUTOFMEMORYERROR:" + oome.getMessage());
            System.gc();
        } catch (Exception ex) {
            Log.d(TAG, "SettingApps::getInstalledApps:ERROR:" + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "SettingApps::onDestroy()");
        Log.d(TAG, "- SettingApps::unregisterReceiver()");
        LocalBroadcastManager.getInstance(SettingApps.this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the page counter resets to 0 and the main page is
        // brought forward with CLEAR_TOP and SINGLE_TOP.
        super.onBackPressed();

        ActivityMain.optionPage = 0;
        ActivityMain.restoreMainPageView(context, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
    }

}

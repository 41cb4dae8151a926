/*
 * Hosts the app's settings screens, built from one preference XML whose root may be narrowed to a
 * single sub-screen. The fragment looks up its preferences once, fills day and tolerance summaries
 * from the Settings store and keeps the cloud backup buttons in step with the login state. It
 * listens to shared-preference changes to refresh summaries, restart the activity or apply a
 * theme. Clicks on button-like preferences open confirmation dialogs that copy Monday's workday,
 * disconnect a cloud account or erase all stored data. Custom preference types get their own
 * dialog fragments.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Calendar;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.DropboxBackupCloud;
import br.com.daldania.ponto.backup.GoogleDriveBackupCloud;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.EraseDataDialogFragment;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.preferences.CustomRingtonePreference;
import br.com.daldania.ponto.preferences.DayPreference;
import br.com.daldania.ponto.preferences.DayPreferenceDialogFragmentCompat;
import br.com.daldania.ponto.preferences.InconsistencyTimePreference;
import br.com.daldania.ponto.preferences.InconsistencyTimePreferenceDialogFragmentCompat;
import br.com.daldania.ponto.preferences.MinutePreference;
import br.com.daldania.ponto.preferences.MinutePreferenceDialogFragmentCompat;
import br.com.daldania.ponto.preferences.TextPreference;
import br.com.daldania.ponto.preferences.TextPreferenceDialogFragmentCompat;
import br.com.daldania.ponto.preferences.TimePreference;
import br.com.daldania.ponto.preferences.TimePreferenceDialogFragmentCompat;
import br.com.daldania.ponto.preferences.TolerancePreference;
import br.com.daldania.ponto.preferences.TolerancePreferenceDialogFragmentCompat;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only when the host is a MainActivity; most methods below use it without a null check, so
     * the fragment depends on being hosted there.
     */
    protected MainActivity mActivity;

    /**
     * Counts taps on the storage directory preference for this fragment instance only; it starts
     * at zero whenever the fragment is recreated.
     */
    private int easterEggTapCount;
    /**
     * These stay null whenever their key is not in the screen loaded by onCreatePreferences, which
     * is why nearly every use below is guarded by a null check.
     */
    private Preference toleranceWorktimePreference;
    private Preference toleranceEntranceCompanyPreference;
    private Preference toleranceIntervalOutputPreference;
    private Preference toleranceIntervalReturnPreference;
    private Preference toleranceLeavingCompanyPreference;
    private Preference notificationSettingsPreference;
    private Preference sundayPreference;
    private Preference mondayPreference;
    private Preference tuesdayPreference;
    private Preference wednesdayPreference;
    private Preference thursdayPreference;
    private Preference fridayPreference;
    private Preference saturdayPreference;
    private Preference copyMondayWorkdayPreference;
    private Preference connectGoogleDrivePreference;
    private Preference disconnectGoogleDrivePreference;
    private Preference connectDropboxPreference;
    private Preference disconnectDropboxPreference;
    private Preference eraseDataPreference;
    private Preference newStorageDirectoryPreference;
    private CustomRingtonePreference notificationSoundPreference;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    /**
     * The preference library calls onCreatePreferences from inside super.onCreate, so the
     * hierarchy already exists when bindPreferences looks keys up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // initSettings must run before updateSummaries and the refresh calls, because they all
        // read through Settings and expect the change listener to be in place.
        bindPreferences();
        initSettings();

        updateSummaries();
        refreshGoogleDriveState();
        refreshDropboxState();
    }

    /**
     * Loads the preference XML, rooted either at the sub-screen named in the arguments or at the
     * key the library supplies.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String root;
        Bundle argBundle = getArguments();

        // The "rootKey" argument is removed once used, so later calls with the same arguments
        // bundle fall back to the rootKey the library passes in.
        if (argBundle != null && argBundle.containsKey("rootKey")) {
            root = argBundle.getString("rootKey");
            argBundle.remove("rootKey");
        } else {
            root = rootKey;
        }

        setPreferencesFromResource(R.xml.fragment_settings, root);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library's view can be null, so the background color is only applied when a view
        // exists.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white_night_inverse));
        }

        return view;
    }

    /**
     * Maps each custom preference type to its own dialog fragment; any other type goes to the
     * library's default handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;

        // Custom preferences
        if (preference instanceof DayPreference) {
            dialogFragment = DayPreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        } else if (preference instanceof InconsistencyTimePreference) {
            dialogFragment = InconsistencyTimePreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        } else if (preference instanceof TimePreference) {
            dialogFragment = TimePreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        } else if (preference instanceof TolerancePreference) {
            dialogFragment = TolerancePreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        } else if (preference instanceof TextPreference) {
            dialogFragment = TextPreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        } else if (preference instanceof MinutePreference) {
            dialogFragment = MinutePreferenceDialogFragmentCompat.
                    newInstance(preference.getKey());
        }

        // If it was one of customized ones, display the dialog
        if (dialogFragment != null) {
            // The dialog finds its preference through the target fragment, so this call has to
            // come before show.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(mActivity.getSupportFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            // Could not be handled here. Pass up and hope for the best
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Handles the button-like preferences; only the ringtone branch returns true itself, and every
     * other path also passes the click on to the library.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The comparisons use identity against the fields bound in bindPreferences, so a click on
        // a preference outside the current root can never match a null field.
        if (preference == copyMondayWorkdayPreference) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
            builder.setTitle(R.string.copyMondayWorkday);
            builder.setMessage(R.string.copyMondayWorkdayQuestion);
            // Nothing is copied until the user confirms; the negative button passes a null
            // listener, which just closes the dialog.
            builder.setPositiveButton(R.string.copy,
                    (dialog, which) -> copyMondayWorkday(dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (preference == connectGoogleDrivePreference) {
            // No button refresh happens here; the new login state is picked up in onResume through
            // refreshGoogleDriveState.
            new GoogleDriveBackupCloud().connect(mActivity);
        } else if (preference == disconnectGoogleDrivePreference) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
            builder.setTitle(R.string.disconnectGoogleDrive);
            builder.setMessage(R.string.questionDisconnectGoogleDrive);
            builder.setPositiveButton(R.string.deactivate,
                    (dialog, which) -> disconnectGoogleDrive(dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (preference == connectDropboxPreference) {
            // Authentication finishes outside this fragment, and onResume checks
            // finishAuthentication before it refreshes the Dropbox buttons.
            new DropboxBackupCloud().connect(mActivity);
        } else if (preference == disconnectDropboxPreference) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
            builder.setTitle(R.string.disconnectDropbox);
            builder.setMessage(R.string.questionDisconnectDropbox);
            builder.setPositiveButton(R.string.deactivate,
                    (dialog, which) -> disconnectDropbox(dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (preference == eraseDataPreference) {
            // Erasing goes through a dialog where the user must type a confirmation word, checked
            // in onDialogPositiveClick below.
            EraseDataDialogFragment alertDialogFragment =
                    EraseDataDialogFragment.newInstance(new NoticeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            // The typed text must equal the localized "erase" string ignoring
                            // case; for example "ERASE" passes when that string is "erase", and
                            // any other text shows the wrong-confirmation message and changes
                            // nothing.
                            if (getString(R.string.erase).
                                    equalsIgnoreCase(((EraseDataDialogFragment) dialog).getConfirmation())) {
                                // Each DAO is opened, cleared and closed in a single chain, so no
                                // database handle stays open after the wipe.
                                new DayDAO(mActivity).
                                        open().
                                        clear().
                                        close();

                                new MonthDAO(mActivity).
                                        open().
                                        clear().
                                        close();

                                new SpecialCheckpointDAO(mActivity).
                                        open().
                                        clear().
                                        close();

                                new CheckpointDAO(mActivity).
                                        open().
                                        clear().
                                        close();

                                // Rewards.
                                int rewardsPoints = Settings.getRewardsPoints();
                                // The rewards values are read before Settings.clear, because
                                // clearing would otherwise reset them too; they are written back
                                // right after the wipe.
                                long rewardsNextTime = Settings.getRewardsNextTime();
                                long rewardsLastBigRemainingTime = Settings.getRewardsLastBigRemainingTime();
                                String rewardsLastDay = Settings.getRewardsLastDay();
                                int rewardsCount = Settings.getRewardsCount();

                                Settings.clear();
                                // PrefsManager.resetAll resets the showcase library's stored
                                // state, so its tutorial overlays can appear again after the wipe.
                                PrefsManager.resetAll(mActivity);

                                Settings.setRewardsPoints(rewardsPoints);
                                Settings.setRewardsNextTime(rewardsNextTime);
                                Settings.setRewardsLastBigRemainingTime(rewardsLastBigRemainingTime);
                                Settings.setRewardsLastDay(rewardsLastDay);
                                Settings.setRewardsCount(rewardsCount);

                                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
                                // The success dialog cannot be dismissed by touching outside it,
                                // so the only way out is OK, which restarts the app.
                                builder.setCancelable(false);
                                builder.setTitle(R.string.eraseData);
                                builder.setMessage(R.string.eraseDataSuccessfully);
                                builder.setPositiveButton(R.string.ok,
                                        (dialog1, which) ->
                                                restartApplication(dialog1, which));
                                builder.show();
                            } else {
                                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
                                builder.setTitle(R.string.eraseData);
                                builder.setMessage(R.string.wrongConfirmation);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                            }
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {
                            // We do not need to do anything.  However this function needs a
                            // implementation.
                        }

                        @Override
                        public void onDialogNeutralClick(DialogFragment dialog) {
                            // We do not need to do anything.  However this function needs a
                            // implementation.
                        }

                        // Relaunches the app from its launcher intent so every screen reloads from
                        // the now-empty data; if the package has no launch intent, nothing
                        // happens.
                        private void restartApplication(DialogInterface dialog, int which) {
                            Context context = mActivity.getBaseContext();
                            PackageManager packageManager = context.getPackageManager();
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

                            if (launchIntent != null) {
                                // FLAG_ACTIVITY_CLEAR_TOP clears activities above the launch
                                // activity if it is already in the task.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(launchIntent);
                            }
                        }
                    });

            alertDialogFragment.show(mActivity.getSupportFragmentManager(), "EraseDataDialogFragment");
        } else if (preference == notificationSoundPreference) {
            // Opens the system ringtone picker for notification sounds, with default and silent
            // choices, preselecting the sound stored in Settings.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Settings.getNotificationSound());

            // The picker is started from the activity with its request code, so MainActivity
            // receives the chosen sound, not this fragment.
            mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_ALERT_RINGTONE);
            return true;
        } else if (preference == notificationSettingsPreference) {
            // On older releases this preference has already been removed in bindPreferences, so
            // the version check only guards the Android 8 settings action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());

                startActivity(intent);
            }
        } else if (preference == newStorageDirectoryPreference) {
            // The pre-increment makes the seventh tap the trigger; taps after that do not match 7
            // again, so the event is sent once per fragment instance.
            if (++easterEggTapCount == 7) {
                MainApplication.sendEvent("EasterEgg", "HiddenStorage", Utility.getLogTime());
                Settings.setHiddenStorageEnabled(true);
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Refreshes summaries and cloud states whenever the screen returns, since values may have
     * changed while another screen or an external sign-in flow was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setScreenName("Preference");

        updateSummaries();
        refreshGoogleDriveState();

        // The Dropbox buttons are refreshed only when finishAuthentication reports true; onCreate
        // has already done the first refresh.
        if (new DropboxBackupCloud().finishAuthentication()) {
            refreshDropboxState();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initSettings, so no listener keeps pointing at a
        // destroyed fragment.
        Settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Runs for any change to the shared preferences Settings manages, including writes made by
     * this fragment's own dialogs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("NotificationSound".equals(key) && notificationSoundPreference != null) {
            notificationSoundPreference.updateSummary();
        }
        // A single shared tolerance makes the four per-checkpoint tolerances unused, so those are
        // disabled while it is on.
        if ("UniqueTolerance".equals(key)) {
            if (toleranceEntranceCompanyPreference != null) {
                toleranceEntranceCompanyPreference.setEnabled(!Settings.isUniqueTolerance());
            }

            if (toleranceIntervalOutputPreference != null) {
                toleranceIntervalOutputPreference.setEnabled(!Settings.isUniqueTolerance());
            }

            if (toleranceIntervalReturnPreference != null) {
                toleranceIntervalReturnPreference.setEnabled(!Settings.isUniqueTolerance());
            }

            if (toleranceLeavingCompanyPreference != null) {
                toleranceLeavingCompanyPreference.setEnabled(!Settings.isUniqueTolerance());
            }
        }

        // Finishing and restarting the activity with its own intent rebuilds every screen so the
        // new language takes effect.
        if ("Language".equals(key)) {
            mActivity.finish();
            mActivity.startActivity(mActivity.getIntent());
        }

        if ("Theme".equals(key)) {
            Settings.applyTheme();
        }
    }

    /**
     * Returning this makes the preference library deliver its fragment callbacks to this fragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Looks up every preference this class works with; a key outside the loaded root yields null.
     */
    private void bindPreferences() {
        toleranceWorktimePreference = findPreference("screenToleranceWorktime");
        toleranceEntranceCompanyPreference = findPreference("ToleranceEntranceCompanyInMinutes");
        toleranceIntervalOutputPreference = findPreference("ToleranceIntervalOutputInMinutes");
        toleranceIntervalReturnPreference = findPreference("ToleranceIntervalReturnInMinutes");
        toleranceLeavingCompanyPreference = findPreference("ToleranceLeavingCompanyInMinutes");
        sundayPreference = findPreference("screenSunday");
        mondayPreference = findPreference("screenMonday");
        tuesdayPreference = findPreference("screenTuesday");
        wednesdayPreference = findPreference("screenWednesday");
        thursdayPreference = findPreference("screenThursday");
        fridayPreference = findPreference("screenFriday");
        saturdayPreference = findPreference("screenSaturday");
        copyMondayWorkdayPreference = findPreference("btnCopyMondayWorkday");
        connectGoogleDrivePreference = findPreference("btnConnectGoogleDrive");
        disconnectGoogleDrivePreference = findPreference("btnDisconnectGoogleDrive");
        connectDropboxPreference = findPreference("btnConnectDropbox");
        disconnectDropboxPreference = findPreference("btnDisconnectDropbox");
        eraseDataPreference = findPreference("btnEraseData");

        notificationSoundPreference = findPreference("NotificationSound");
        notificationSettingsPreference = findPreference("btnNotificationSettings");
        Preference notificationAsAlarmPreference = findPreference("NotificationAsAlarm");
        PreferenceScreen preferenceScreen = findPreference("screenNotification");

        // The notification screen may not be part of the loaded root, and then none of these
        // removals are needed.
        if (preferenceScreen != null) {
            // From Android 8 notification sounds are managed in the system's app notification
            // settings, so the in-app sound picker is hidden there; on older releases the
            // system-settings button is hidden instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                preferenceScreen.removePreference(notificationSoundPreference);
            } else {
                preferenceScreen.removePreference(notificationSettingsPreference);
            }

            // The "as alarm" option is removed below Android 5.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                    notificationAsAlarmPreference != null) {
                preferenceScreen.removePreference(notificationAsAlarmPreference);
            }
        }

        newStorageDirectoryPreference = findPreference("NewStorageDirectory");
    }

    /**
     * Copies Monday's whole schedule to Tuesday through Friday; Saturday and Sunday keep their own
     * values.
     */
    private void copyMondayWorkday(DialogInterface dialog, int which) {
        // All twenty-four writes share one editor and are saved by the single apply below, so the
        // copy is stored as one batch.
        SharedPreferences.Editor editor = Settings.startEditor();

        // Let's copy information from Monday
        boolean isWorkday = Settings.isWorkday(Calendar.MONDAY);
        int numberOfExpedients = Settings.getNumberOfExpedients(Calendar.MONDAY);
        String entranceCompany = Settings.getEntranceCompany(Calendar.MONDAY);
        String intervalOutput = Settings.getIntervalOutput(Calendar.MONDAY);
        String intervalReturn = Settings.getIntervalReturn(Calendar.MONDAY);
        String leavingCompany = Settings.getLeavingCompany(Calendar.MONDAY);

        // To Tuesday
        Settings.setWorkday(Calendar.TUESDAY, String.valueOf(isWorkday), editor);
        Settings.setNumberOfExpedients(Calendar.TUESDAY, String.valueOf(numberOfExpedients), editor);
        Settings.setEntranceCompany(Calendar.TUESDAY, entranceCompany, editor);
        Settings.setIntervalOutput(Calendar.TUESDAY, intervalOutput, editor);
        Settings.setIntervalReturn(Calendar.TUESDAY, intervalReturn, editor);
        Settings.setLeavingCompany(Calendar.TUESDAY, leavingCompany, editor);

        // To Wednesday
        Settings.setWorkday(Calendar.WEDNESDAY, String.valueOf(isWorkday), editor);
        Settings.setNumberOfExpedients(Calendar.WEDNESDAY, String.valueOf(numberOfExpedients), editor);
        Settings.setEntranceCompany(Calendar.WEDNESDAY, entranceCompany, editor);
        Settings.setIntervalOutput(Calendar.WEDNESDAY, intervalOutput, editor);
        Settings.setIntervalReturn(Calendar.WEDNESDAY, intervalReturn, editor);
        Settings.setLeavingCompany(Calendar.WEDNESDAY, leavingCompany, editor);

        // To Thursday
        Settings.setWorkday(Calendar.THURSDAY, String.valueOf(isWorkday), editor);
        Settings.setNumberOfExpedients(Calendar.THURSDAY, String.valueOf(numberOfExpedients), editor);
        Settings.setEntranceCompany(Calendar.THURSDAY, entranceCompany, editor);
        Settings.setIntervalOutput(Calendar.THURSDAY, intervalOutput, editor);
        Settings.setIntervalReturn(Calendar.THURSDAY, intervalReturn, editor);
        Settings.setLeavingCompany(Calendar.THURSDAY, leavingCompany, editor);

        // To Friday
        Settings.setWorkday(Calendar.FRIDAY, String.valueOf(isWorkday), editor);
        Settings.setNumberOfExpedients(Calendar.FRIDAY, String.valueOf(numberOfExpedients), editor);
        Settings.setEntranceCompany(Calendar.FRIDAY, entranceCompany, editor);
        Settings.setIntervalOutput(Calendar.FRIDAY, intervalOutput, editor);
        Settings.setIntervalReturn(Calendar.FRIDAY, intervalReturn, editor);
        Settings.setLeavingCompany(Calendar.FRIDAY, leavingCompany, editor);

        // apply saves asynchronously, but the editor's in-memory commit is immediate, so
        // updateSummaries below already reads the copied values.
        editor.apply();

        updateSummaries();
    }

    /**
     * Ignores the flag it is given and asks the cloud service again, so the buttons always reflect
     * a fresh query.
     */
    private void onGoogleDriveDisconnectResult(boolean isLogged) {
        refreshGoogleDriveState();
    }

    /**
     * Disconnects in the background and refreshes the Google Drive buttons once the callback
     * fires.
     */
    private void disconnectGoogleDrive(DialogInterface dialog, int which) {
        new GoogleDriveBackupCloud().disconnectAsync(mActivity, this::onGoogleDriveDisconnectResult);
    }

    /**
     * Dropbox disconnects synchronously, so the refresh can follow right away.
     */
    private void disconnectDropbox(DialogInterface dialog, int which) {
        new DropboxBackupCloud().disconnect(mActivity);

        refreshDropboxState();
    }

    /**
     * Exactly one of the connect and disconnect buttons is enabled for a known state: logged in
     * enables only disconnect.
     */
    private void updateDropboxButtons(boolean isLogged) {
        if (connectDropboxPreference != null) {
            connectDropboxPreference.setEnabled(!isLogged);
        }
        if (disconnectDropboxPreference != null) {
            disconnectDropboxPreference.setEnabled(isLogged);
        }
    }

    private void updateGoogleDriveButtons(boolean isLogged) {
        if (connectGoogleDrivePreference != null) {
            connectGoogleDrivePreference.setEnabled(!isLogged);
        }
        if (disconnectGoogleDrivePreference != null) {
            disconnectGoogleDrivePreference.setEnabled(isLogged);
        }
    }

    /**
     * Rebuilds the summary of each day screen and the tolerance screen from Settings and syncs the
     * per-checkpoint tolerance switches.
     */
    private void updateSummaries() {
        updateDaySummary(sundayPreference, Calendar.SUNDAY);
        updateDaySummary(mondayPreference, Calendar.MONDAY);
        updateDaySummary(tuesdayPreference, Calendar.TUESDAY);
        updateDaySummary(wednesdayPreference, Calendar.WEDNESDAY);
        updateDaySummary(thursdayPreference, Calendar.THURSDAY);
        updateDaySummary(fridayPreference, Calendar.FRIDAY);
        updateDaySummary(saturdayPreference, Calendar.SATURDAY);

        if (toleranceWorktimePreference != null) {
            // With a single tolerance one line is shown; otherwise one line per checkpoint
            // (entrance, interval, return, leave), joined by newlines.
            if (Settings.isUniqueTolerance()) {
                toleranceWorktimePreference.setSummary(getString(R.string.someForMoreAndForLess,
                        Settings.fromMinutes(Settings.getToleranceInMinutes())));
            } else {
                // Each checkpoint has separate "for more" and "for less" tolerances, formatted by
                // Settings.fromMinutes before comparison.
                String toleranceEntranceCompanyForMore =
                        Settings.fromMinutes(Settings.getToleranceEntranceCompanyForMoreInMinutes());
                String toleranceEntranceCompanyForLess =
                        Settings.fromMinutes(Settings.getToleranceEntranceCompanyForLessInMinutes());

                String toleranceIntervalOutputForMore =
                        Settings.fromMinutes(Settings.getToleranceIntervalOutputForMoreInMinutes());
                String toleranceIntervalOutputForLess =
                        Settings.fromMinutes(Settings.getToleranceIntervalOutputForLessInMinutes());

                String toleranceIntervalReturnForMore =
                        Settings.fromMinutes(Settings.getToleranceIntervalReturnForMoreInMinutes());
                String toleranceIntervalReturnForLess =
                        Settings.fromMinutes(Settings.getToleranceIntervalReturnForLessInMinutes());

                String toleranceLeavingCompanyForMore =
                        Settings.fromMinutes(Settings.getToleranceLeavingCompanyForMoreInMinutes());
                String toleranceLeavingCompanyForLess =
                        Settings.fromMinutes(Settings.getToleranceLeavingCompanyForLessInMinutes());

                StringBuilder sb = new StringBuilder();
                sb.append(mActivity.getString(R.string.entranceWithColon)).append(" ");
                // Formatted strings are compared, not minute counts; equal values use the
                // one-value form, otherwise both are shown, e.g. 10 and 5 minutes give the
                // two-value message.
                if (toleranceEntranceCompanyForMore.equals(toleranceEntranceCompanyForLess)) {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndForLess,
                            toleranceEntranceCompanyForMore));
                } else {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndSomeForLess,
                            toleranceEntranceCompanyForMore,
                            toleranceEntranceCompanyForLess));
                }

                sb.append("\n");
                sb.append(mActivity.getString(R.string.intervalWithColon)).append(" ");
                if (toleranceIntervalOutputForMore.equals(toleranceIntervalOutputForLess)) {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndForLess,
                            toleranceIntervalOutputForMore));
                } else {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndSomeForLess,
                            toleranceIntervalOutputForMore,
                            toleranceIntervalOutputForLess));
                }

                sb.append("\n");
                sb.append(mActivity.getString(R.string.returnWithColon)).append(" ");
                if (toleranceIntervalReturnForMore.equals(toleranceIntervalReturnForLess)) {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndForLess,
                            toleranceIntervalReturnForMore));
                } else {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndSomeForLess,
                            toleranceIntervalReturnForMore,
                            toleranceIntervalReturnForLess));
                }

                sb.append("\n");
                sb.append(mActivity.getString(R.string.leaveWithColon)).append(" ");
                if (toleranceLeavingCompanyForMore.equals(toleranceLeavingCompanyForLess)) {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndForLess,
                            toleranceLeavingCompanyForMore));
                } else {
                    sb.append(mActivity.getString(
                            R.string.someForMoreAndSomeForLess,
                            toleranceLeavingCompanyForMore,
                            toleranceLeavingCompanyForLess));
                }

                toleranceWorktimePreference.setSummary(sb.toString());
            }
        }

        // Repeats the enable rule from onSharedPreferenceChanged so the state is right on first
        // display and after resuming.
        if (toleranceEntranceCompanyPreference != null) {
            toleranceEntranceCompanyPreference.setEnabled(!Settings.isUniqueTolerance());
        }
        if (toleranceIntervalOutputPreference != null) {
            toleranceIntervalOutputPreference.setEnabled(!Settings.isUniqueTolerance());
        }
        if (toleranceIntervalReturnPreference != null) {
            toleranceIntervalReturnPreference.setEnabled(!Settings.isUniqueTolerance());
        }
        if (toleranceLeavingCompanyPreference != null) {
            toleranceLeavingCompanyPreference.setEnabled(!Settings.isUniqueTolerance());
        }
    }

    /**
     * Builds one day's summary, e.g. "08:00 > 12:00 --- 13:00 > 17:00" when two expedients are
     * set, or only the entrance and leaving times otherwise.
     */
    @SuppressLint("DefaultLocale")
    private void updateDaySummary(Preference preference, int dayNumber) {
        if (preference != null) {
            StringBuilder sb = new StringBuilder();

            if (Settings.isWorkday(dayNumber)) {
                int dayWorkload = Settings.getWorkload(dayNumber);

                sb.append(Settings.getEntranceCompany(dayNumber));
                sb.append(" > ");
                // Only a count of exactly 2 adds the interval times; any other count shows just
                // the entrance and leaving times.
                if (Settings.getNumberOfExpedients(dayNumber) == 2) {
                    sb.append(Settings.getIntervalOutput(dayNumber));
                    sb.append(" --- ");
                    sb.append(Settings.getIntervalReturn(dayNumber));
                    sb.append(" > ");
                }
                sb.append(Settings.getLeavingCompany(dayNumber));
                // The workload is in minutes, split into hours and minutes; for example 530 gives
                // 530 / 60 = 8 and 530 % 60 = 50.
                sb.append("\n" + mActivity.getString(R.string.workloadOf, dayWorkload / 60, dayWorkload % 60));

                if (Settings.isDayShift(dayNumber)) {
                    sb.append(" (" + mActivity.getString(R.string.dayShift) + ")");
                }
            } else {
                sb.append(getString(R.string.youDoNotWorkThisDay));
            }

            preference.setSummary(sb);
        }
    }

    /**
     * Both buttons are disabled before the async query so neither can be tapped while the login
     * state is unknown; the callback then enables exactly one.
     */
    private void refreshDropboxState() {
        if (connectDropboxPreference != null && disconnectDropboxPreference != null) {
            // Disable both buttons until we have a result
            connectDropboxPreference.setEnabled(false);
            disconnectDropboxPreference.setEnabled(false);

            // updateDropboxButtons handles the case where its preferences are null, so this
            // callback needs no extra check.
            new DropboxBackupCloud().isLoggedAsync(mActivity, this::updateDropboxButtons);
        }
    }

    private void refreshGoogleDriveState() {
        if (connectGoogleDrivePreference != null && disconnectGoogleDrivePreference != null) {
            // Disable both buttons until we have a result
            connectGoogleDrivePreference.setEnabled(false);
            disconnectGoogleDrivePreference.setEnabled(false);

            new GoogleDriveBackupCloud().isLoggedAsync(mActivity, this::updateGoogleDriveButtons);
        }
    }

    /**
     * Settings must be initialised with the activity before any read, and registering here pairs
     * with the unregistration in onDestroy.
     */
    private void initSettings() {
        Settings.init(mActivity);
        Settings.registerOnSharedPreferenceChangeListener(this);
    }
}

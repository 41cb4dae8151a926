/*
 * Exercises the ways a checkpoint is saved outside the main screen: the trigger activities, the
 * actions on the saved-checkpoint and alarm notifications, NFC tags and Wi-Fi connection changes.
 * It reuses AlarmJobsTest's helpers: freshStart before each test and restoreClock after, clockAt
 * to fix the time (it returns a preferences editor that some tests extend before committing),
 * checkpoints to seed today, and today, notification, title and target to read back today's times
 * and the latest notification. The expected titles are two strings joined by "|".
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.AppHost.prefs;
import static br.com.daldania.ponto.AppHost.toast;
import static br.com.daldania.ponto.AlarmJobsTest.app;
import static br.com.daldania.ponto.AlarmJobsTest.checkpoints;
import static br.com.daldania.ponto.AlarmJobsTest.clockAt;
import static br.com.daldania.ponto.AlarmJobsTest.notification;
import static br.com.daldania.ponto.AlarmJobsTest.target;
import static br.com.daldania.ponto.AlarmJobsTest.title;
import static br.com.daldania.ponto.AlarmJobsTest.today;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import br.com.daldania.ponto.activity.DeleteCheckpointNotificationActivity;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.NfcActivity;
import br.com.daldania.ponto.activity.TriggerInputAndOutputActivity;
import br.com.daldania.ponto.activity.TriggerOnlyInputActivity;
import br.com.daldania.ponto.activity.TriggerOnlyOutputActivity;
import br.com.daldania.ponto.activity.UpdateCheckpointNotificationActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.receiver.TimeToStartReceiver;

@RunWith(RobolectricTestRunner.class)
public class TriggerJobsTest {
    @Before
    public void newProcess() {
        AlarmJobsTest.freshStart();
    }

    @After
    public void endProcess() {
        AlarmJobsTest.restoreClock();
    }

    /**
     * Launches an activity by class with a bare intent through AppHost.
     */
    static void start(Class<?> activity) throws Exception {
        AppHost.start(new Intent(app(), activity));
    }

    @Test
    public void triggersSaveNowAlwaysOrOnlyOnAnEvenOrOddCount() throws Exception {
        // At 09:00 with one 08:00 checkpoint, today's count is odd, i.e. an entry is open.
        clockAt(9, 0).commit();
        checkpoints(800);
        // TriggerOnlyInput saves only on an even count and TriggerOnlyOutput only on an odd one,
        // while TriggerInputAndOutput saves on either.
        start(TriggerOnlyInputActivity.class);
        assertEquals("an odd count takes no entry", "08:00", today());
        start(TriggerOnlyOutputActivity.class);
        assertEquals("08:00 09:00", today());
        // The saved notification's first action opens the edit activity and its second the delete
        // activity.
        Notification saved = notification();
        assertEquals(app().getString(R.string.automatic) + "|" + app().getString(R.string.outputRegistered, "09:00"), title(saved));
        assertEquals(UpdateCheckpointNotificationActivity.class.getName(), target(saved.actions[0].actionIntent));
        assertEquals(DeleteCheckpointNotificationActivity.class.getName(), target(saved.actions[1].actionIntent));

        start(TriggerOnlyOutputActivity.class);
        assertEquals("an even count takes no exit", "08:00 09:00", today());
        // Each later trigger gets its own minute so the four times stay distinct.
        clockAt(9, 1);
        start(TriggerOnlyInputActivity.class);
        clockAt(9, 2);
        start(TriggerInputAndOutputActivity.class);
        assertEquals("08:00 09:00 09:01 09:02", today());
    }

    @Test
    public void notificationActionsEditThenEraseTheCheckpointTheyCarry() throws Exception {
        clockAt(9, 0).commit();
        // A single trigger at 09:00 gives the notification whose two actions are used below.
        start(TriggerInputAndOutputActivity.class);
        Notification saved = notification();

        // The intent saved inside the edit action's PendingIntent is started directly, as a tap on
        // the action would.
        UpdateCheckpointNotificationActivity edit = AppHost.start(shadowOf(saved.actions[0].actionIntent).getSavedIntent());
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("CheckpointDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.etxDescription)).setText("Meeting");
        // Confirming writes the description onto today's only checkpoint.
        press(DialogInterface.BUTTON_POSITIVE);
        CheckpointDAO dao = new CheckpointDAO(app()).open();
        assertEquals("Meeting", dao.selectByDay(new Date()).get(0).getDescription());
        dao.close();

        // The delete action asks for confirmation; confirming empties today and toasts
        // registerCleared.
        AppHost.start(shadowOf(saved.actions[1].actionIntent).getSavedIntent());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", today());
        assertEquals(app().getString(R.string.registerCleared), toast());
    }

    @Test
    public void clockInActionsOfAnAlarmSaveNowFromThePhoneAndTheWearable() throws Exception {
        clockAt(9, 0).commit();
        // Broadcasting to TimeToStartReceiver posts the alarm notification read below.
        app().sendBroadcast(new Intent(app(), TimeToStartReceiver.class));
        AppHost.idle();
        Notification alarm = notification();

        // The phone's clock-in action goes through a confirmation dialog, whereas the wearable
        // action's PendingIntent is sent directly and saves 09:01 without one.
        AppHost.start(shadowOf(alarm.actions[0].actionIntent).getSavedIntent());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("09:00", today());
        clockAt(9, 1);
        new Notification.WearableExtender(alarm).getActions().get(0).actionIntent.send();
        AppHost.idle();
        assertEquals("09:00 09:01", today());
    }

    @Test
    public void nfcScreenReportsMissingOrOffNfcAndWritesTheClockInTag() throws Exception {
        // Declaring the NFC feature while the adapter reports no hardware makes opening the NFC
        // screen toast deviceWithoutNFC.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity main = AppHost.openMain();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_nfc, 0);
        AppHost.idle();
        assertEquals(app().getString(R.string.deviceWithoutNFC), toast());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app());
        shadowOf(adapter).setEnabled(false);
        // Switching to Day and back reopens the NFC screen so its adapter checks run again.
        drawer.getMenu().performIdentifierAction(R.id.nav_day, 0);
        AppHost.idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_nfc, 0);
        AppHost.idle();
        assertEquals(app().getString(R.string.nfcDisabled), toast());

        shadowOf(adapter).setEnabled(true);
        drawer.getMenu().performIdentifierAction(R.id.nav_day, 0);
        AppHost.idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_nfc, 0);
        AppHost.idle();
        // With NFC on, the screen enables foreground dispatch for MainActivity.
        assertEquals(main, shadowOf(adapter).getEnabledActivity());
        NdefMessage[] written = new NdefMessage[1];
        // The proxy stands in for the tag's binder: it records the second argument of ndefWrite in
        // written and answers every call with true, 0 or null by return type, so the Ndef calls it
        // receives succeed.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            if (method.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
            return method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null;
        });
        // Ndef reads its maximum size and read-write state from the extras given for the tech
        // list's third entry, which these are.
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{1, 9, 6}, new Bundle[]{new Bundle(), new Bundle(), ndef}, 1, 0, chip);
        tag.setConnectedTechnology(6); // what Ndef.connect() records; Robolectric's connect() only flags the Ndef object
        // The dispatch PendingIntent is fired with the tag, and the activity intent it starts is
        // handed to MainActivity's onNewIntent, as the system does during foreground dispatch.
        shadowOf(adapter).getIntent().send(app(), 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(app()).getNextStartedActivity());
        AppHost.idle();

        assertEquals(app().getString(R.string.tagCreatedSuccessfully), toast());
        // The written record is a MIME record of the app's type whose payload is the checkpoint
        // command.
        NdefRecord record = written[0].getRecords()[0];
        assertEquals("application/br.com.daldania.ponto.nfc", record.toMimeType());
        assertEquals("checkpoint", new String(record.getPayload(), StandardCharsets.US_ASCII));
    }

    @Test
    public void nfcTagOfTheAppsTypeClocksInAndAnyOtherCommandIsUnknown() throws Exception {
        clockAt(9, 0).commit();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/br.com.daldania.ponto.nfc")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(
                        NdefRecord.createMime("application/br.com.daldania.ponto.nfc", "checkpoint".getBytes(StandardCharsets.US_ASCII)))});
        // resolveActivity checks that the manifest routes an NDEF intent of the app's MIME type to
        // NfcActivity.
        ResolveInfo handler = app().getPackageManager().resolveActivity(tag, 0);
        assertEquals(NfcActivity.class.getName(), handler.activityInfo.name);

        AppHost.start(tag.setClassName(app(), handler.activityInfo.name));
        // Started at 09:00, it saves an entry and posts a notification titled "NFC".
        assertEquals("09:00", today());
        assertEquals("NFC|" + app().getString(R.string.inputRegistered, "09:00"), title(notification()));

        // setClassName changed tag itself, so it still targets NfcActivity; only the payload
        // changes to "lunch", which toasts unknownCommand and saves nothing.
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(
                NdefRecord.createMime("application/br.com.daldania.ponto.nfc", "lunch".getBytes(StandardCharsets.US_ASCII)))});
        AppHost.start(tag);
        assertEquals(app().getString(R.string.unknownCommand, "lunch"), toast());
        assertEquals("09:00", today());
    }

    /** The Wi-Fi state as the system reports it (no SSID without location access), then its broadcast, a few seconds after the last one. */
    static void wiFi(boolean connected, int hour, int minute) {
        clockAt(hour, minute);
        // WiFiLastTime is reset to 0 before every broadcast so the time of the previous call never
        // carries over.
        prefs().putLong("WiFiLastTime", 0).commit();
        WifiManager manager = app().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is filled only once fine location is granted, so before that the app sees no
        // network name.
        if (app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            shadowOf(info).setSSID("Office");
        }
        // COMPLETED is reported as a connection and DISCONNECTED as its loss.
        shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(manager).setConnectionInfo(info);
        manager.setWifiEnabled(true);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppHost.idle();
    }

    @Test
    public void wiFiSavesAnEntryOnConnectAnExitOnLossAndErasesAQuickChange() {
        // Automatic checkpoints on for the network "Office", with a 5-minute tolerance for erasing
        // a quick change.
        clockAt(9, 0).putBoolean("WiFiAutoCheckpointEnabled", true).putString("WiFiSSID", "Office")
                .putInt("WiFiToleranceToErase", 5).commit();
        // Without location access a connect only posts a notice leading to the app's details
        // settings, and nothing is saved.
        wiFi(true, 8, 50);
        assertEquals(app().getString(R.string.wiFiConnected) + "|" + app().getString(R.string.canNotGetSSID), title(notification()));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(notification().contentIntent).getSavedIntent().getAction());
        assertEquals("", today());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wiFi(true, 9, 0);
        assertEquals("09:00", today());
        assertEquals(app().getString(R.string.wiFiConnected) + "|" + app().getString(R.string.inputRegistered, "09:00"), title(notification()));

        // Lost at 09:03, three minutes after the 09:00 entry and inside the 5-minute tolerance, so
        // the entry is erased instead of an exit being saved.
        wiFi(false, 9, 3);
        assertEquals("lost within 5 minutes", "", today());
        assertEquals(app().getString(R.string.registerCleared), toast());

        // The 09:20 connect meets an odd count and saves nothing; the loss at 10:00, 50 minutes
        // after the entry, is past the tolerance and saves an exit.
        wiFi(true, 9, 10);
        wiFi(true, 9, 20);
        assertEquals("an odd count takes no entry", "09:10", today());
        wiFi(false, 10, 0);
        assertEquals("09:10 10:00", today());
        assertEquals(app().getString(R.string.wiFiDisconnected) + "|" + app().getString(R.string.outputRegistered, "10:00"), title(notification()));
    }
}

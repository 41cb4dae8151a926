/*
 * Writes a fixed NDEF message to an NFC tag the user holds to the device, and can also lock the
 * tag read-only. While the fragment is resumed, tag-discovered intents are routed through
 * foreground dispatch to MainActivity, and onNewIntent receives them. onNewIntent then checks the
 * tag's technologies, builds the message, writes or formats the tag, and reports the Result as a
 * toast and an analytics event. The read-only checkbox is state shared by the confirmation dialog
 * and writeTag. onCreateView must find the views before it attaches the listener and calls
 * setupNfc, because both use those views.
 */
package br.com.daldania.ponto.fragment;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;

import java.io.IOException;
import java.nio.charset.Charset;

public class NfcFragment extends TrackerFragment implements FragmentExtension, CompoundButton.OnCheckedChangeListener {

    private View rootView;
    private TextView descriptionView;
    private CheckBox readOnlyCheckBox;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    private void findViews() {
        descriptionView = rootView.findViewById(R.id.txvDescription);
        readOnlyCheckBox = rootView.findViewById(R.id.chkReadOnly);
    }

    /**
     * Builds two records: a MIME-media record with the app's own type, an empty id and the ASCII
     * payload "checkpoint", followed by an Android Application Record naming the app's package.
     */
    private NdefMessage createNdefMessage() {
        String mimeType = "application/br.com.daldania.ponto.nfc";
        NdefRecord mime = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(Charset.forName("US-ASCII")), new byte[0], "checkpoint".getBytes(Charset.forName("US-ASCII")));
        return new NdefMessage(mime, NdefRecord.createApplicationRecord("br.com.daldania.ponto"));
    }

    private void setupNfc() {
        // Null when the device has no NFC hardware; onResume and onPause check for this before
        // using the adapter.
        nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);

        // CLEAR_TOP plus SINGLE_TOP delivers a scanned tag to the existing MainActivity instance
        // as a new intent instead of starting another activity.
        Intent intent = new Intent(mActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);

        IntentFilter tagDiscovered = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        intentFilters = new IntentFilter[]{tagDiscovered};

        // Needed so that links inside the HTML step-by-step text respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setText(Html.fromHtml(getString(R.string.nfcStepByStepDescription)));
    }

    /**
     * The listener is removed around setChecked(true). Otherwise onCheckedChanged would see the
     * box checked, uncheck it and open the dialog again.
     */
    private void onConfirmReadOnly(DialogInterface dialog, int which) {
        readOnlyCheckBox.setOnCheckedChangeListener(null);
        readOnlyCheckBox.setChecked(true);
        readOnlyCheckBox.setOnCheckedChangeListener(this);
    }

    private void attachReadOnlyListener() {
        readOnlyCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * A tag passes only if it lists all three: MifareUltralight, NfcA, and either Ndef or
     * NdefFormatable. For example, [NfcA, MifareUltralight, NdefFormatable] passes, while [NfcA,
     * Ndef] fails because MifareUltralight is missing. An empty list fails.
     */
    private static boolean hasRequiredTechs(String[] techList) {
        boolean hasMCL = false;
        boolean hasNA = false;
        boolean hasNDEF = false;

        for (String tech : techList) {
            switch (tech) {
                case "android.nfc.tech.MifareUltralight":
                    hasMCL = true;
                    break;
                case "android.nfc.tech.NfcA":
                    hasNA = true;
                    break;
                case "android.nfc.tech.NdefFormatable":
                case "android.nfc.tech.Ndef":
                    hasNDEF = true;
                    break;
            }
        }

        return hasMCL && hasNA && hasNDEF;
    }

    /**
     * Writes the message and reports the outcome as a Result instead of throwing. Any unexpected
     * exception is sent to MainApplication and becomes a generic failure. Only one of ndefTag and
     * format is ever opened; the other stays null, and the finally block closes both.
     */
    private Result writeTag(NdefMessage message, Tag tag) {
        @SuppressWarnings("resource")
        NdefFormatable format = null;
        Ndef ndefTag = null;

        try {
            ndefTag = Ndef.get(tag);
            // The checkbox is read once, so the write and the success message agree even if the
            // box changes during the write.
            boolean readOnly = readOnlyCheckBox.isChecked();

            if (ndefTag != null) { // the tag already uses NDEF format.
                ndefTag.connect();

                if (!ndefTag.isWritable()) {
                    return new Result(false, mActivity.getString(R.string.readOnlyTag));
                }

                // The serialized length is compared with the tag's capacity. For example, a tag
                // with a 48-byte maximum and a 60-byte message fails with a message that shows
                // both numbers.
                int size = message.toByteArray().length;

                if (ndefTag.getMaxSize() < size) {
                    return new Result(false, mActivity.getString(R.string.tagCapacity, ndefTag.getMaxSize(), size));
                }

                ndefTag.writeNdefMessage(message);

                // The tag is locked only after a successful write, so the message stored on it is
                // the one just written.
                if (readOnly) {
                    ndefTag.makeReadOnly();
                }

                // When the tag was locked, the success text gets the lower-cased read-only label
                // on a second line.
                return new Result(true, mActivity.getString(R.string.tagCreatedSuccessfully) + (readOnly ? "\n(" + mActivity.getString(R.string.readOnly).toLowerCase() + ")" : ""));
            } else { // tries to format the tag.
                // A tag without NDEF may still be formattable. Formatting writes the message in
                // the same step, and formatReadOnly also locks the tag.
                format = NdefFormatable.get(tag);

                if (format != null) {
                    try {
                        format.connect();

                        if (readOnly) {
                            format.formatReadOnly(message);
                        } else {
                            format.format(message);
                        }

                        return new Result(true, mActivity.getString(R.string.tagCreatedSuccessfully) + (readOnly ? "\n(" + mActivity.getString(R.string.readOnly).toLowerCase() + ")" : ""));
                    } catch (IOException e) {
                        MainApplication.sendException(e);
                        return new Result(false, mActivity.getString(R.string.tagFormattingFailed));
                    }
                } else {
                    return new Result(false, mActivity.getString(R.string.tagDoesNotSupportNDEF));
                }
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
            return new Result(false, mActivity.getString(R.string.tagCreationFailed));
        } finally {
            Utility.closeQuietly(ndefTag);
            Utility.closeQuietly(format);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (readOnlyCheckBox.isChecked()) {
            readOnlyCheckBox.setChecked(false);

            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
            builder.setTitle(R.string.readOnly);
            builder.setMessage(R.string.questionMakeReadOnly);
            builder.setPositiveButton(R.string.continuee, (dialog, which) -> onConfirmReadOnly(dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_nfc, container, false);

        findViews();
        attachReadOnlyListener();
        setupNfc();

        return rootView;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only tag-discovered intents are handled; every other action is ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();

            if (hasRequiredTechs(techList)) {
                NdefMessage message = createNdefMessage();
                Result result = writeTag(message, tag);
                // The analytics event records only success or failure, not the reason.
                MainApplication.sendEvent("NFC", "Create", result.isSuccess() ? "Success" : "Failed");
                ToastUtil.show(getContext(), result.getMessage(), result.isSuccess() ? R.drawable.ic_ok : R.drawable.ic_cancel, result.isSuccess() ? R.color.green : R.color.red, Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(getContext(), mActivity.getString(R.string.unsupportedTag), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(mActivity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                ToastUtil.show(getContext(), mActivity.getString(R.string.nfcDisabled), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_SHORT);
            } else {
                nfcAdapter.enableForegroundDispatch(mActivity, pendingIntent, intentFilters, null);
            }
        } else {
            ToastUtil.show(getContext(), mActivity.getString(R.string.deviceWithoutNFC), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public String getScreenName() {
        return "NFC";
    }

    /**
     * Immutable outcome of writeTag: a success flag plus the text shown to the user.
     */
    private class Result {

        private final boolean success;
        private final String message;

        Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }

    }

}

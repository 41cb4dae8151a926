/*
 * Imports a backup file opened from another app: an ACTION_VIEW Intent supplies a URI, whose
 * stream is opened at once and held in a field while a dialog lets the user confirm or edit the
 * file name. Cancelling closes the stream and finishes. Confirming hands the stream and the chosen
 * name to ImportBackupTask, which copies the bytes into a new .txt file in the background. On
 * success it reports the size as an analytics event and reopens WelcomeActivity on the backup item
 * with the new file; otherwise it shows the error and finishes.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dialog.ImportBackupDialogFragment;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportBackupActivity extends BaseActivity
        implements NoticeDialogListener {

    /**
     * Opened in onCreate and held until either onDialogNegativeClick closes it or ImportBackupTask
     * reads it to the end and closes it; it stays null if the URI could not be opened.
     */
    private InputStream inputStream;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.init(this);

        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                try {
                    // Opened before the dialog is shown, so a URI that cannot be opened is
                    // reported immediately through a toast and an exception report.
                    inputStream = getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(e);
                }
            }

            // The default name is derived from the URI path through FileUtil.getFileName, and the
            // user may change it before confirming.
            if (uri != null && uri.getPath() != null) {
                ImportBackupDialogFragment importBackupDialogFragment = ImportBackupDialogFragment.newInstance(this);

                File file = new File(uri.getPath());
                importBackupDialogFragment.setFileName(FileUtil.getFileName(file));
                importBackupDialogFragment.show(getSupportFragmentManager(), "ImportBackupDialogFragment");
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                MainApplication.sendException(e);
            }
        }
        finish();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        ImportBackupDialogFragment importBackupDialogFragment = (ImportBackupDialogFragment) dialog;
        // Arguments are positional: index 0 is the stream and index 1 the possibly edited file
        // name, matching onBackgroundExecute.
        new ImportBackupTask(this).executeSafe(inputStream, importBackupDialogFragment.getFileName());
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }

    public static class ImportBackupTask extends CustomAsyncTask<Object, Void, TaskResult<File>> {

        private final Context context;

        public ImportBackupTask(Activity activity) {
            super(activity);
            context = activity;
        }

        @Override
        protected void onAfterExecute(TaskResult<File> result, boolean success) {
            Activity activity = getActivity();
            if (result.hasError()) {
                ToastUtil.show(context, result.getExceptionMessage(), Toast.LENGTH_LONG);
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
                MainApplication.sendException(result.getException());
            } else {
                ToastUtil.show(
                        context,
                        getContext().getString(
                                R.string.backupSuccessfullySaved, FileUtil.getFileName(result.getValue())), Toast.LENGTH_LONG);
                MainApplication.sendEvent(
                        "Backup",
                        "Import",
                        result.getValue().length() + " bytes");
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(activity, WelcomeActivity.class)
                            .putExtra("itemId", R.id.nav_backup)
                            .putExtra("importFile", result.getValue());
                    // CLEAR_TOP brings back an existing WelcomeActivity instead of stacking
                    // another copy above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }

        @Override
        protected TaskResult<File> onBackgroundExecute(Object... objects) {
            try {
                String newFileName = (String) objects[1];
                // Name checks run in order: a leading dot is rejected first, so ".txt" fails here,
                // and then an empty name is rejected.
                if (newFileName.startsWith(".")) {
                    throw new RuntimeException(getContext().getString(R.string.fileNameCanNotStartWithDot));
                }
                if (newFileName.length() == 0) {
                    throw new RuntimeException(getContext().getString(R.string.invalidFileName));
                }
                // One trailing ".txt" is stripped and then appended again, so "backup" and
                // "backup.txt" both produce backup.txt, while "a.txt.txt" stays as it is.
                if (newFileName.endsWith(".txt")) {
                    newFileName = newFileName.substring(0, newFileName.length() - 4);
                }
                File file = FileUtil.getNewFile(newFileName + ".txt");

                InputStream in = (InputStream) objects[0];
                OutputStream out = new FileOutputStream(file);

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks; the loop ends when read returns 0 or -1 at the end
                // of the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                return new TaskResult<>(file);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            }
        }
    }

}

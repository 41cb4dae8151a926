/*
 * Robolectric tests that drive the backup screen through the app's own UI: each reaches the main
 * activity through AppHost, opens the backup drawer item, clicks buttons, dialog buttons and row
 * menu items, then checks the backup files in FileUtil storage, the database through the DAOs,
 * dialog messages and toasts. The helpers seed checkpoints through CheckpointDAO, read rows back
 * as one comparable string, and find a popup menu among the window manager's views. Every step
 * that queues work ends in AppHost.idle (inside press, drawer, rowMenu and record), so the
 * assertions see finished background tasks.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.drawer;
import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.fragment.BackupFragment;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * A preferences block between the markers, with a literal backslash-n that restore turns into
     * a newline, then two time rows (the third field is the NSR, 7 for lunch), a bare time row and
     * a date-only row that restore counts as a special row.
     */
    private static final String BACKUP = "###PREFERENCES_START\r\nFirstDayOfMonth 5\r\nExtractHeader Ana\\nSilva\r\n###PREFERENCES_END\r\n"
            + "2024-03-04 08:00;0;0;\r\n2024-03-04 12:00;0;7;lunch\r\n2024-03-05 09:00\r\n2024-03-06;1;1;0;doctor\r\n";

    @Test
    public void localBackupSavesThePreferencesAndEveryRow() throws Exception {
        // The first-run flow picks Portuguese, which is why the messages below are Portuguese and
        // the backup holds "Language pt".
        MainActivity main = AppHost.openMain();
        record("2024-03-04 08:00", "2024-03-04 12:00");
        drawer(main, R.id.nav_backup);

        main.findViewById(R.id.fabCreateLocal).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // The local backup is named after today's date, so the expected path is computed at run
        // time.
        File file = FileUtil.getFile(DateUtil.format(new Date(), DateUtil.CustomStyle.DB_DATE) + ".txt");
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.startsWith("###PREFERENCES_START\r\n") && text.contains("\r\nLanguage pt\r\n"));
        // Exported rows keep an empty description after the last semicolon, and the NSR field is 0
        // for checkpoints that never set one.
        assertTrue(text, text.endsWith("###PREFERENCES_END\r\n2024-03-04 08:00;0;0;\r\n2024-03-04 12:00;0;0;\r\n"));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvwItems)).getAdapter().getItemCount());
        // The second positive press answers the dialog shown after creation; the started intent
        // wraps the send intent in EXTRA_INTENT, whose stream Uri must carry the FileProvider
        // authority.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("br.com.daldania.ponto.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        rowMenu(main, 0, R.id.menuItemOpen);
        assertEquals("text/plain", shadowOf(main).getNextStartedActivity().getType());
        rowMenu(main, 0, R.id.menuItemRename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etxFileName)).setText("march");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(FileUtil.getFile("march.txt").exists() && !file.exists());
        rowMenu(main, 0, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        // After removal no .txt file is left in any storage.
        assertEquals(0, FileUtil.listFilesFromAnyStorage(".txt").length);
    }

    @Test
    public void restoreMergesCountingDuplicatesAndConflictsOrCleansFirst() throws Exception {
        MainActivity main = AppHost.openMain();
        record("2024-03-04 08:00");
        SpecialCheckpoint vacation = new SpecialCheckpoint();
        vacation.setDate(DateUtil.parse("2024-03-05", DateUtil.CustomStyle.DB_DATE));
        vacation.setType(4);
        vacation.setAllDay(true);
        vacation.setDescription("");
        SpecialCheckpointDAO specials = new SpecialCheckpointDAO(main).open();
        specials.insert(vacation);
        specials.close();
        // The NSR field exceeds the int range (2147483647); the early modification time puts
        // bad.txt at row 1, after 2024-03-06.txt at row 0.
        Files.write(FileUtil.getFile("bad.txt").toPath(), "2024-03-07 08:00;1;99999999999;x\r\n".getBytes());
        FileUtil.getFile("bad.txt").setLastModified(1000);
        Files.write(FileUtil.getFile("2024-03-06.txt").toPath(), BACKUP.getBytes());
        drawer(main, R.id.nav_backup);

        rowMenu(main, 0, R.id.menuItemRestore);
        // Negative merges into existing data: 08:00 is already stored (1 duplicate), 09:00 falls
        // on the all-day vacation day (1 conflict), and the 12:00 row plus the date-only row are
        // imported (2), giving two special rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Importados: 2\nDuplicados: 1\nConflitantes: 1", message());
        assertEquals("[2024-03-04 08:00;0;, 2024-03-04 12:00;7;lunch] 2", rows());
        assertEquals(5, Settings.getFirstDayOfMonth());
        assertEquals("Ana\nSilva", Settings.getExtractHeader());

        rowMenu(main, 0, R.id.menuItemRestore);
        // Positive cleans first: the vacation is gone and all four rows come in, so three
        // checkpoints and one special row remain.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Importados: 4\nDuplicados: 0\nConflitantes: 0", message());
        assertEquals("[2024-03-04 08:00;0;, 2024-03-04 12:00;7;lunch, 2024-03-05 09:00;0;] 1", rows());
        DayDAO days = new DayDAO(main).open();
        // Restore also produces a day row for the restored checkpoints' date.
        assertNotNull(days.selectByDay(DateUtil.parse("2024-03-04", DateUtil.CustomStyle.DB_DATE)));
        days.close();

        rowMenu(main, 1, R.id.menuItemRestore);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The overflowing NSR in bad.txt makes the restore fail with this toast.
        assertEquals("Não foi possível restaurar o backup.", toast());
    }

    @Test
    public void cloudsReportTheyAreNotConnected() throws Exception {
        // Set before launch so the app starts with automatic backup on; the upload then still
        // leaves backup.txt on the device.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Settings.AutomaticBackupEnabled, true).commit();
        MainActivity main = AppHost.openMain();
        drawer(main, R.id.nav_backup);

        main.findViewById(R.id.fabCloudUpload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Erro Nenhum serviço de nuvem conectado.", toast());
        assertTrue(FileUtil.getFile("backup.txt").exists());

        main.findViewById(R.id.fabCloudDownload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The download dialog's positive button picks Google Drive and its negative Dropbox, each
        // failing as not connected.
        assertEquals("Erro Google Drive desconectado.", toast());
        main.findViewById(R.id.fabCloudDownload).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Erro Dropbox desconectado.", toast());
    }

    @Test
    public void viewedBackupIsImportedThenOfferedForRestore() throws Exception {
        AppHost.openMain().finish();
        // A shared file in the cache dir, opened with ACTION_VIEW and resolved through the
        // manifest as the launcher is.
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.txt");
        Files.write(sent.toPath(), BACKUP.getBytes());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sent), "text/plain")
                .setPackage("br.com.daldania.ponto");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        Activity importer = AppHost.start(view.setClassName(info.packageName, info.name));

        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.etxFileName);
        // The suggested name is the file name without its .txt ending.
        assertEquals("shared", name.getText().toString());
        name.setText("may");
        press(DialogInterface.BUTTON_POSITIVE);
        // Import saves the received bytes unchanged under the chosen name.
        assertEquals(BACKUP, new String(Files.readAllBytes(FileUtil.getFile("may.txt").toPath())));

        // The importer's next activity in turn starts MainActivity, which must open on the backup
        // screen.
        MainActivity main = AppHost.follow(AppHost.follow(importer));
        assertTrue(main.getCurrentFragment() instanceof BackupFragment);
        // The first press accepts the restore offer, the second picks cleaning first, so all four
        // rows are imported.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Importados: 4\nDuplicados: 0\nConflitantes: 0", message());
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The checkpoint rows (date;nsr;description) and the count of special rows. */
    private static String rows() {
        // Output looks like "[2024-03-04 08:00;0;] 1": the list's own toString, then a space and
        // the special-row count.
        CheckpointDAO dao = new CheckpointDAO(RuntimeEnvironment.getApplication()).open();
        List<String> rows = new ArrayList<>();
        for (Checkpoint checkpoint : dao.selectAll()) {
            rows.add(checkpoint.getDate(DateUtil.CustomStyle.DB_DATE_TIME) + ";" + checkpoint.getNSR() + ";" + checkpoint.getDescription());
        }
        // Built from the still-open checkpoint DAO, so the count runs before dao.close.
        int specials = new SpecialCheckpointDAO(dao).count();
        dao.close();
        return rows + " " + specials;
    }

    /** Opens the row's menu button and picks the item. */
    static void rowMenu(MainActivity main, int position, int itemId) {
        RecyclerView list = main.findViewById(R.id.rvwItems);
        // The menu button opens a popup window; the newest window is the last view the window
        // manager holds.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btnContextMenu).performClick();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        // If no ListView is found, find returns null and the next line throws.
        ListView menu = find(views.get(views.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Items are matched by id, not position; an id that is absent clicks nothing.
                menu.performItemClick(null, i, 0);
            }
        }
        AppHost.idle();
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the condition ends the loop at once for plain views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Records checkpoints ("yyyy-MM-dd HH:mm") through the app's DAO. */
    static void record(String... times) throws Exception {
        CheckpointDAO dao = new CheckpointDAO(RuntimeEnvironment.getApplication()).open();
        for (String time : times) {
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(DateUtil.parse(time, DateUtil.CustomStyle.DB_DATE_TIME), false);
            // An empty description is what the exported rows show after their last semicolon.
            checkpoint.setDescription("");
            dao.insert(checkpoint);
        }
        dao.close();
        // Idling lets the app react to the new rows before the test goes on.
        AppHost.idle();
    }
}

/*
 * Checks the Extract screen end to end. A spreadsheet built from recorded checkpoints is read back
 * with Apache POI, and listed export files are sent, renamed, removed and opened through their row
 * menus. Files are written and found through FileUtil. What the app hands to other apps is checked
 * on the intents Robolectric records, whose data must carry the app's file provider authority.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.AppHost.drawer;
import static br.com.daldania.ponto.BackupJobsTest.record;
import static br.com.daldania.ponto.BackupJobsTest.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.fragment.ExtractFragment;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class ExtractJobsTest {
    @Test
    public void extractWritesTheRecordedDaysToASpreadsheet() throws Exception {
        MainActivity main = AppHost.openMain();
        // The first day of the current month period is used, so the recorded day lies in the
        // current period whatever day the test runs.
        String day = DateUtil.format(MonthDAO.getMonthStart(new Date()).getTime(), DateUtil.CustomStyle.DB_DATE);
        record(day + " 08:00", day + " 12:00");
        drawer(main, R.id.nav_extract);

        main.findViewById(R.id.fabCreate).performClick();
        AppHost.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etxHeader)).setText("*Ana* Silva");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chkTotalBalance)).setChecked(false);
        // The header was typed with asterisks and the total balance box left unchecked. The sheet
        // must show the header without the asterisks and hide column 9.
        press(DialogInterface.BUTTON_POSITIVE);

        File[] files = FileUtil.listFilesFromAnyStorage(".xls");
        assertEquals(1, files.length);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            Sheet sheet = book.getSheetAt(0);
            StringBuilder text = new StringBuilder();
            // The cells of every row of the first sheet are joined with |, so one text search
            // covers the whole sheet.
            for (Row row : sheet) {
                for (Cell cell : row) {
                    text.append(cell.toString()).append('|');
                }
            }
            assertEquals(1, book.getNumberOfSheets());
            assertTrue(sheet.isColumnHidden(9));
            assertTrue(text.toString(), text.indexOf("Ana Silva") >= 0 && text.indexOf("08:00 - 12:00") >= 0);
        }
        // The new file also shows as the only row of the list.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvwItems)).getAdapter().getItemCount());

        // The negative button of the dialog still open opens the file in a viewer, typed with the
        // spreadsheet MIME type and served by the app's file provider.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals("br.com.daldania.ponto.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void listedFilesAreSentRenamedAndRemoved() throws Exception {
        MainActivity main = AppHost.openMain();
        Files.write(FileUtil.getFile("old.html").toPath(), "<p>old</p>".getBytes());
        // An old modification time puts old.html after march.xls, so row 0 is the spreadsheet for
        // each menu action below.
        FileUtil.getFile("old.html").setLastModified(1000);
        Files.write(FileUtil.getFile("march.xls").toPath(), new byte[] {1});
        drawer(main, R.id.nav_extract);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.rvwItems)).getAdapter().getItemCount());

        rowMenu(main, 0, R.id.menuItemSend);
        // Send wraps the real intent in a chooser, so the stream is read from its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("br.com.daldania.ponto.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        rowMenu(main, 0, R.id.menuItemRename);
        // Backing out of the rename dialog must leave the activity on the Extract screen and the
        // file unrenamed.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.idle();
        assertTrue(!main.isFinishing() && main.getCurrentFragment() instanceof ExtractFragment);
        assertTrue(FileUtil.getFile("march.xls").exists());
        rowMenu(main, 0, R.id.menuItemRename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etxFileName)).setText("april");
        // Only the base name is typed and the extension is kept, which gives april.xls.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(FileUtil.getFile("april.xls").exists());

        rowMenu(main, 0, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        // After removal only the html file is left, both on storage and in the list.
        assertEquals(Arrays.asList(FileUtil.getFile("old.html")), Arrays.asList(FileUtil.listFilesFromAnyStorage(".xls", ".html")));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvwItems)).getAdapter().getItemCount());
        rowMenu(main, 0, R.id.menuItemOpen);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The html file opens in a WebView through a content URI of the app's file provider.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("content://br.com.daldania.ponto.fileprovider/"));
    }
}

/*
 * Checks photos attached to checkpoints from capture to deletion. The first test adds one photo
 * through the camera intent and one through the gallery intent. Each source is a 2000 × 1500 JPEG;
 * the test checks that it is stored at 500 pixels wide under a dated path, and that a .nomedia
 * file exists. Both tests then browse the photos in PhotoActivity, open one through the file
 * provider, and remove them. The second test checks that the viewer skips checkpoints without a
 * photo across a year boundary, and that removing a photo deletes folders left empty.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.BackupJobsTest.record;
import static br.com.daldania.ponto.BackupJobsTest.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.PhotoActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;

/**
 * NATIVE graphics mode makes Bitmap compress and decode produce and read real JPEG data, which the
 * size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    @Test
    public void cameraAndGalleryPhotosAreResizedStoredAndShown() throws Exception {
        MainActivity main = AppHost.openMain();
        String today = DateUtil.format(new Date(), DateUtil.CustomStyle.DB_DATE);
        record(today + " 08:00", today + " 12:00");
        List<Checkpoint> day = checkpoints(today);

        // The add-photo dialog's positive button starts the camera; the negative button is used
        // below for the gallery.
        rowMenu(main, 0, R.id.menuItemAddPhoto);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Acts as the camera: a JPEG is written to the output URI the app passed in EXTRA_OUTPUT,
        // before RESULT_OK is delivered.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            jpeg(out);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.idle();
        File photo = day.get(0).getPhotoFile();
        // Path is photos/YYYY/MM/DD/<date>_HH-MM.jpg; for a day of 2024-03-04, for example, it
        // ends in photos/2024/03/04/2024-03-04_08-00.jpg.
        assertTrue(photo.getPath(), photo.getPath().endsWith("photos/" + today.replace('-', '/') + "/" + today + "_08-00.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        // The 2000-pixel-wide source is stored 500 pixels wide; decoding bounds only reads the
        // size without loading pixels.
        assertEquals(500, size.outWidth);
        assertTrue(FileUtil.getFile("photos/.nomedia").exists());
        // Closes the viewer that opened after the camera photo was saved.
        AppHost.follow(main).finish();

        rowMenu(main, 1, R.id.menuItemAddPhoto);
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            jpeg(out);
        }
        // Acts as the gallery, returning a file URI to a JPEG in the cache directory.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.idle();
        PhotoActivity viewer = AppHost.follow(main);
        assertEquals(DateUtil.format(day.get(1).getDate(), DateUtil.CustomStyle.DDMMYYYY_HHMM), title(viewer));
        // The 12:00 photo is the newest, so there is no Next button.
        assertEquals(View.GONE, viewer.findViewById(R.id.fabNext).getVisibility());

        viewer.findViewById(R.id.fabPrevious).performClick();
        AppHost.idle();
        assertEquals(DateUtil.format(day.get(0).getDate(), DateUtil.CustomStyle.DDMMYYYY_HHMM), title(viewer));
        viewer.findViewById(R.id.fabOpen).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals("image/*", open.getType());
        assertEquals("br.com.daldania.ponto.fileprovider", open.getData().getAuthority());
        viewer.findViewById(R.id.fabRemove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing the 08:00 photo deletes its file, and the viewer moves to the remaining 12:00
        // photo.
        assertFalse(photo.exists());
        assertEquals(DateUtil.format(day.get(1).getDate(), DateUtil.CustomStyle.DDMMYYYY_HHMM), title(viewer));
    }

    @Test
    public void viewerWalksAcrossDayFoldersAndPrunesEmptyOnes() throws Exception {
        AppHost.openMain();
        // Only 31 December and 2 January get photo files, so 1 January must be skipped while
        // browsing.
        record("2023-12-31 18:00", "2024-01-01 08:00", "2024-01-02 08:00");
        Checkpoint last = checkpoints("2023-12-31").get(0);
        Checkpoint first = checkpoints("2024-01-02").get(0);
        for (Checkpoint checkpoint : new Checkpoint[] {last, first}) {
            checkpoint.getPhotoFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(checkpoint.getPhotoFile())) {
                jpeg(out);
            }
        }
        PhotoActivity viewer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("checkpoint", first));
        assertEquals(View.GONE, viewer.findViewById(R.id.fabNext).getVisibility());

        viewer.findViewById(R.id.fabPrevious).performClick();
        AppHost.idle();
        assertEquals("31/12/2023 18:00", title(viewer));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.fabNext).getVisibility());

        viewer.findViewById(R.id.fabRemove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing the only 2023 photo also deletes the photos/2023 folder, which is now empty.
        assertEquals("02/01/2024 08:00", title(viewer));
        assertFalse(FileUtil.getFile("photos/2023").exists());
        viewer.findViewById(R.id.fabRemove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing the last photo left finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    private static void jpeg(OutputStream out) {
        // A blank 2000 × 1500 image, compressed to JPEG at quality 90, stands in for a camera or
        // gallery image.
        Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.txvTitle)).getText().toString();
    }

    /**
     * Opens the DAO, reads the checkpoints of the given DB_DATE day and closes it again; the first
     * two callers take items 0 and 1 in the order the DAO returns them.
     */
    private static List<Checkpoint> checkpoints(String day) throws Exception {
        CheckpointDAO dao = new CheckpointDAO(RuntimeEnvironment.getApplication()).open();
        List<Checkpoint> checkpoints = dao.selectByDay(DateUtil.parse(day, DateUtil.CustomStyle.DB_DATE));
        dao.close();
        return checkpoints;
    }
}

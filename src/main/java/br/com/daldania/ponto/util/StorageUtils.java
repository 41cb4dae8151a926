/*
 * Lists candidate storage folders as label and absolute-path pairs, labelled internal or external
 * by whether the volume is removable.
 */
package br.com.daldania.ponto.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static List<Pair<String, String>> getStorageList() {
        List<Pair<String, String>> storageList = new ArrayList<>();
        Context context = MainApplication.getAppContext();
        // From Lollipop on, every app-specific external folder is listed; null entries, for
        // volumes not currently available, are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null) {
                    boolean isRemovable = Environment.isExternalStorageRemovable(file);
                    String label = context.getString(isRemovable ? R.string.externalMemory : R.string.internalMemory);
                    storageList.add(new Pair<>(label, file.getAbsolutePath()));
                }
            }
        } else {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                storageList.add(new Pair<>(context.getString(R.string.internalMemory), file.getAbsolutePath()));
            }
        }

        // The private internal files folder is added as a fallback when no external folder was
        // found, and also whenever hidden storage is enabled in Settings.
        if (storageList.isEmpty() || Settings.isHiddenStorageEnabled()) {
            storageList.add(new Pair<>(context.getString(R.string.internalMemory), context.getFilesDir().getAbsolutePath()));
        }

        return storageList;
    }
}

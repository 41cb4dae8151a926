/*
 * Throws a localized BackupCloudException when the device reports no network connection, so a
 * caller can fail early before any cloud request.
 */
package br.com.daldania.ponto.backup;

import android.content.Context;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.util.Utility;

public class BackupUtil {
    public static void checkConnections(Context context) {
        if (!Utility.isNetworkConnected(context)) {
            throw new BackupCloudException(context.getString(R.string.noInternetAccess));
        }
    }
}

package br.com.daldania.ponto.backup;

/**
 * Receives the result of BackupCloud.isLoggedAsync on the UI thread.
 */
public interface IsLoggedCallback {

    void response(boolean isLogged);

}

/*
 * Unchecked exception that signals cloud backup failures and carries a message, a cause, or both.
 */
package br.com.daldania.ponto.backup;

public class BackupCloudException extends RuntimeException {
    public BackupCloudException(String message) {
        super(message);
    }
    public BackupCloudException(Throwable throwable) {
        super(throwable);
    }
    public BackupCloudException(String message, Throwable throwable) { super(message, throwable); }
}

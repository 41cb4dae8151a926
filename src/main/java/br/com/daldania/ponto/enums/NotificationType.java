/*
 * Notification kinds whose toString returns a stored string equal to each constant's own name.
 */
package br.com.daldania.ponto.enums;

import androidx.annotation.NonNull;

public enum NotificationType {
    ALARM("ALARM"),
    AUTOMATIC("AUTOMATIC"),
    SILENT_NOTICE("SILENT_NOTICE"),
    REMINDER("REMINDER"),
    BACKGROUND_SERVICE("BACKGROUND_SERVICE");

    private String value;

    NotificationType(String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}

/*
 * Immutable holder of an icon resource id, a label and the PendingIntent fired when a notification
 * action is chosen.
 */
package br.com.daldania.ponto.model;

import android.app.PendingIntent;

public class NotificationAction {

    private final int iconId;
    private final String label;
    private final PendingIntent intent;

    public NotificationAction(int iconId, String label, PendingIntent intent) {
        this.iconId = iconId;
        this.label = label;
        this.intent = intent;
    }

    public int getIconId() { return iconId; }

    public PendingIntent getIntent() { return intent; }

    public String getLabel() { return label; }

}

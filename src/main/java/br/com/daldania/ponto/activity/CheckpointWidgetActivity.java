/*
 * Save-checkpoint screen that tags its checkpoints with the origin "Widget".
 */
package br.com.daldania.ponto.activity;

public class CheckpointWidgetActivity extends SaveCheckpointActivity {

    @Override
    public String getOrigin() {
        return "Widget";
    }

}

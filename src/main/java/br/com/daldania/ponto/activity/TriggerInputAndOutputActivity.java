package br.com.daldania.ponto.activity;

/**
 * Save Input and Output Checkpoints
 */
public class TriggerInputAndOutputActivity extends AbstractTriggerActivity {

    @Override
    public boolean isValidCondition(int checkpointsOfToday) {
        // All times are valid for registered
        return true;
    }
}

package br.com.daldania.ponto.activity;

/**
 * Save only Input Checkpoints
 */
public class TriggerOnlyInputActivity extends AbstractTriggerActivity {

    @Override
    public boolean isValidCondition(int checkpointsOfToday) {
        // Only even intervals are valid for registers
        return (checkpointsOfToday % 2 == 0);
    }
}

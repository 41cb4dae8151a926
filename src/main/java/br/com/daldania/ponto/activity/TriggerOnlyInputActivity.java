package br.com.daldania.ponto.activity;

/**
 * Save only Input Checkpoints
 */
public class TriggerOnlyInputActivity extends AbstractTriggerActivity {

    @Override
    public boolean isValidCondition(int intervalCount) {
        // Only even intervals are valid for registers
        return (intervalCount % 2 == 0);
    }
}

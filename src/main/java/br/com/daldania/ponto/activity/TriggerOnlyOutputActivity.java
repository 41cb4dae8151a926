package br.com.daldania.ponto.activity;

/**
 * Save only Output Checkpoints
 */
public class TriggerOnlyOutputActivity extends AbstractTriggerActivity {

    @Override
    public boolean isValidCondition(int intervalCount) {
        // Only odd intervals are valid for registers
        return (intervalCount % 2 == 1);
    }
}

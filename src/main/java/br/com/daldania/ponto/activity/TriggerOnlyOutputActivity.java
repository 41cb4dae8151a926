package br.com.daldania.ponto.activity;

/**
 * Save only Output Checkpoints
 */
public class TriggerOnlyOutputActivity extends AbstractTriggerActivity {

    @Override
    public boolean isValidCondition(int checkpointsOfToday) {
        // Only odd intervals are valid for registers
        return (checkpointsOfToday % 2 == 1);
    }
}

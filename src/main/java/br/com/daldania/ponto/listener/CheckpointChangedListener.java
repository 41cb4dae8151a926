/*
 * Receives a Checkpoint that the caller reports as changed.
 */
package br.com.daldania.ponto.listener;

import br.com.daldania.ponto.model.Checkpoint;

public interface CheckpointChangedListener {
    void onCheckpointChanged(Checkpoint checkpoint);
}

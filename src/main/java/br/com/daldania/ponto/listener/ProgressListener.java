package br.com.daldania.ponto.listener;

/**
 * Indicador de progresso.
 */
public interface ProgressListener {
    /**
     * Define o valor máximo do progresso.
     * @param max Valor máximo.
     */
    void setMax(int max);

    /**
     * Indica a posição atual do progresso.
     * @param position Posição atual.
     */
    void publishProgress(int position);

    /**
     * Indica se o processo ainda está rodando.
     * @return true, se ainda estiver rodando.
     */
    boolean isRunning();
}

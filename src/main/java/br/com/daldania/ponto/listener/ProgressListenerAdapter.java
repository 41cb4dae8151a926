/*
 * No-op ProgressListener: setMax and publishProgress ignore their values, and isRunning always
 * returns true.
 */
package br.com.daldania.ponto.listener;

public class ProgressListenerAdapter implements ProgressListener {
    @Override
    public void setMax(int max) { }

    @Override
    public void publishProgress(int position) { }

    @Override
    public boolean isRunning() {
        return true;
    }
}

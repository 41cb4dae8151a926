/*
 * Single action taking no arguments and returning nothing, run on demand.
 */
package br.com.daldania.ponto.listener;

public interface Callback {
    public void run();
}

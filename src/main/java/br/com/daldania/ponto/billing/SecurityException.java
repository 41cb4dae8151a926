package br.com.daldania.ponto.billing;

/** Exceção durante a validação da assinatura da compra. */
public class SecurityException extends Exception {
    /** Código do erro. */
    private final int code;
    /** Valida o erro. */
    private final boolean result;

    /**
     * Construtor
     *
     * @param message Msg do erro
     */
    public SecurityException(int code, String message, boolean result) {
        super(message);
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public boolean getResult() {
        return result;
    }
}

/*
 * Unchecked exception that carries a message and an arbitrary payload object, which callers read
 * back through getObject.
 */
package br.com.daldania.ponto.exception;

public class DuplicatedException extends RuntimeException
{
    private final Object payload;

    public DuplicatedException(String message, Object payload)
    {
        super(message);
        this.payload = payload;
    }

    public Object getObject()
    {
        return payload;
    }
}

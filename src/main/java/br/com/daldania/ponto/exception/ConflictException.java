/*
 * Unchecked exception that carries only a message and no extra data.
 */
package br.com.daldania.ponto.exception;

public class ConflictException extends RuntimeException
{
	public ConflictException(String message)
	{
		super(message);
	}
}

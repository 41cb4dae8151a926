/*
 * Holds either a task's value or the exception it failed with. hasError reports a non-null
 * exception, and getExceptionMessage needs one to be present.
 */
package br.com.daldania.ponto.model;

public class TaskResult<T> {

	private T value;
	private Exception exception;

	public TaskResult(T value) {
		this.value = value;
	}

	public TaskResult(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public String getExceptionMessage() {
		return exception.getMessage();
	}

	public T getValue() {
		return value;
	}

	public boolean hasError() {
		return exception != null;
	}

}

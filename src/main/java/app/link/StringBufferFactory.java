/*
 * Wraps a string in a new, mutable StringBuffer.
 */
package app.link;

public final class StringBufferFactory {
	public static StringBuffer create(String value) {
		return (new StringBuffer().append(value));
	}
}

package app.config;

/**
 * The holder that a remote-config completion listener is given; it carries the step that the
 * fetched values go to.
 */
public interface MessageTarget {
}

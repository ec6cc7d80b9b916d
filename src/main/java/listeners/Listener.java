package listeners;

/**
 * Marker for fragments that listen to the playing session.
 */
public interface Listener {
}

/*
 * An empty public final class that holds no state and no behavior.
 */
package consent;

public final class ConsentModule {}

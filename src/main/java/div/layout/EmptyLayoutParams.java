/*
 * Adds nothing to BaseLayoutParams; it only gives those parameters a separate final type.
 */
package div.layout;

public final class EmptyLayoutParams extends BaseLayoutParams {}

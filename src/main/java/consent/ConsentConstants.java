/*
 * Declares an empty package-private final class with no declared members.
 */
package consent;

final class ConsentConstants {}

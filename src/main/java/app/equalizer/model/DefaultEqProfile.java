/*
 * Declares no members of its own beyond what BaseEqProfile provides.
 */
package app.equalizer.model;

public final class DefaultEqProfile extends BaseEqProfile {
}

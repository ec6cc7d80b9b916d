/*
 * Holds one compile-time int constant, contentViewId, for other code to reference.
 */
package resources;

public final class ResourceIds {
    public static final int contentViewId = 2131362113;
}

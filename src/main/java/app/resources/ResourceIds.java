/*
 * Holds one compile-time integer constant used as a resource identifier.
 */
package app.resources;

public final class ResourceIds {
    /**
     * Resource identifier constant.
     */
    public static final int themeResource = 2131230823;
}

/*
 * Two integer constants, exposed as static final fields for other code to read.
 */
package ids;

/** Resource identifiers. */
public final class IdResources {
  public static final int firstId = 2131230812;
  public static final int secondId = 2131230813;
}

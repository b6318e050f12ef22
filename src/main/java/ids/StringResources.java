/*
 * Two integer constants, exposed as static final fields for other code to read.
 */
package ids;

/** Resource identifiers. */
public final class StringResources {
  public static final int firstId = 2131689903;
  public static final int secondId = 2131689904;
}

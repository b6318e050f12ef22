/*
 * A single integer constant, exposed as a static final field for other code to read.
 */
package ids;

/** Resource identifiers. */
public final class IntegerResources {
  public static final int id = 2131296294;
}

/*
 * Layout field passing a fixed zero scale to its superclass and reporting TEXT as its type.
 */
package cl.pelnorex.netclient;

/** Binary layout field without scale.
 */
final class BinaryField extends LayoutField {
  private static final long serialVersionUID = 1L;

  BinaryField(final String tag, final int len, final String def) {
    super(tag, len, 0, def);
  }

  @Override
  public final int getType() {
    return TEXT;
  }
}

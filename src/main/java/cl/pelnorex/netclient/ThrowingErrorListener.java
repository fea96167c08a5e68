/*
 * Makes any reported XML transformation problem fatal: each of the three callbacks rethrows the
 * exception it receives, warnings included.
 */
package cl.pelnorex.netclient;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/** Rethrows every transformation warning and error.
 */
final class ThrowingErrorListener implements ErrorListener {
  /**
   * Rethrowing turns a warning, normally non-fatal, into a failure.
   */
  @Override
  public final void warning(final TransformerException e) throws TransformerException {
    throw e;
  }

  @Override
  public final void error(final TransformerException e) throws TransformerException {
    throw e;
  }

  @Override
  public final void fatalError(final TransformerException e) throws TransformerException {
    throw e;
  }
}

/*
 * A one-method contract that encodes an element against a context and may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ElementEncoder<T> {

  void encode(Object element, Object context) throws IOException;
}

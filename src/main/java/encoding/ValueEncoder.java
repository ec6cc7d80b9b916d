/*
 * A one-method contract that encodes a value against a context and may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ValueEncoder<T> {

  void encode(Object obj, Object ctx) throws IOException;
}

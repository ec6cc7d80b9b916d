/*
 * Encodes an object either into a given Writer, which may throw IOException, or into a returned
 * String.
 */
package encoding;

import java.io.IOException;
import java.io.Writer;

public interface ObjectEncoder {

  void encode(Object obj, Writer writer) throws IOException;

  String encode(Object obj);
}

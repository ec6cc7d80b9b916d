/*
 * Sink for single string or boolean values; each call returns a context so calls can be chained.
 */
package encoding;

import java.io.IOException;

public interface ValueEncoderContext {

  ValueEncoderContext add(String value) throws IOException;

  ValueEncoderContext addBoolean(boolean value) throws IOException;
}

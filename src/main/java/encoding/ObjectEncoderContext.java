/*
 * Sink for named fields. Each add method writes one value under a FieldDescriptor and returns a
 * context, so calls can be chained; a write may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ObjectEncoderContext {

  ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;

  ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value) throws IOException;

  ObjectEncoderContext addInt(FieldDescriptor field, int value)
      throws IOException;

  ObjectEncoderContext addLong(FieldDescriptor field, long value) throws IOException;
}

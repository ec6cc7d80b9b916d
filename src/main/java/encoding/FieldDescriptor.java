/*
 * Names one encoded field and carries the annotations attached to it, keyed by annotation type.
 * of() creates a descriptor with no properties. builder() instead collects annotations, and
 * build() turns a copy of them into a new descriptor. equals and hashCode use both the name and
 * the property map.
 */
package encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null when no annotation of that type was added.
   */
  public <T extends Annotation> T getProperty(Class<T> annotationType) {
    return (T) properties.get(annotationType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    // Combines the name and the property map the same way equals compares them, so equal
    // descriptors hash equally.
    return 31 * name.hashCode() + properties.hashCode();
  }

  @Override
  public String toString() {
    return "FieldDescriptor{"
        + "name="
        + name
        + ", properties="
        + properties.values()
        + "}";
  }

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public static final class Builder {
    private final String name;
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // Copies the map before wrapping it, so later addProperty calls on the same builder leave
      // descriptors already built unchanged.
      return new FieldDescriptor(
          name, properties == null
              ? Collections.emptyMap()
              : Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    public <T extends Annotation> Builder addProperty(T property) {
      if (this.properties == null)
        this.properties = new HashMap<>();
      // Keyed by annotation type, so adding a second annotation of the same type replaces the
      // first.
      properties.put(property.annotationType(), property);
      return this;
    }
  }
}

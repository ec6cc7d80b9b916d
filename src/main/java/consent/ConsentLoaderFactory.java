/*
 * Returns a new ConsentFormLoader on each get, passing it the same form component provider.
 */
package consent;

public final class ConsentLoaderFactory implements Factory {

  private final Provider<ConsentFormComponent> formProvider;

  public ConsentLoaderFactory(
      Provider<ConsentFormComponent> formProvider) {
    this.formProvider = formProvider;
  }

  @Override
  public final Object get() {
    return new ConsentFormLoader(formProvider);
  }
}

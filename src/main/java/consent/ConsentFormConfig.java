/*
 * Immutable pair of app id and form id, set once by the constructor and read through two getters.
 */
package consent;

/** Consent form configuration. */
public final class ConsentFormConfig {
  private final String appId;
  private final String formId;

  public ConsentFormConfig(String appId, String formId) {
    this.appId = appId;
    this.formId = formId;
  }

  public final String getAppId() {
    return appId;
  }

  public final String getFormId() {
    return formId;
  }
}

package consent;

import com.google.android.gms.internal.consent_sdk.zzj;

import java.util.concurrent.atomic.AtomicReference;

/** Loads a consent form from the current form config. */
public final class ConsentFormLoader {

  /**
   * Atomic so that setForm and loadForm may run on different threads and see the latest config.
   */
  private final AtomicReference<ConsentFormConfig> formRef = new AtomicReference<>();


  private final Provider<ConsentFormComponent> formProvider;

  ConsentFormLoader(
      Provider<ConsentFormComponent> formProvider) {
    this.formProvider = formProvider;
  }

  /**
   * Loads the current form.
   *
   * @param fetchParams the listener notified when the form has loaded.
   * @param callback the listener notified with an error when no form can be built.
   */
  public final void loadForm(i3.f_2.b_2 fetchParams, i3.f_2.a_2 callback) {
    // Must be called on the thread ThreadChecker requires.
    ThreadChecker.check();
    ConsentFormConfig config = formRef.get();
    // Without a config set through setForm, the callback gets a code 3 error and no component is
    // created.
    if (config == null) {
      callback.a(new zzj(3, "No available form can be built.").a());
      return;
    }
    // A fresh component per load keeps one load's config apart from another's.
    ConsentFormComponent component = formProvider.get();
    component.setConfig(config);
    component.get().zza().load(fetchParams, callback);
  }

  /** Sets the current form config. */
  public final void setForm(ConsentFormConfig form) {
    this.formRef.set(form);
  }

  /** Returns {@code true} if the form loader has a current form config. */
  public final boolean isFormReady() {
    return formRef.get() != null;
  }
}

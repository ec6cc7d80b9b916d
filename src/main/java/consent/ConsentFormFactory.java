/*
 * Builds a new ConsentForm on every get call. The application, ConsentSettings, ConsentContext,
 * storage and config are each pulled from their providers at that moment. Because the Factory is
 * raw, get is typed as Object.
 */
package consent;

import android.app.Application;

public final class ConsentFormFactory implements Factory {

	private final Provider<Application> applicationProvider;

	private final Provider<ConsentSettings> hostProvider;

	private final Provider<ConsentContext> sdkProvider;

	private final Provider<ConsentStorage> storageProvider;

	private final Provider<ConsentFormConfig> configProvider;

	private final Provider<ConsentWebView> webViewProvider;

	public ConsentFormFactory(
			Provider<Application> applicationProvider,
			Provider<ConsentSettings> hostProvider,
			Provider<ConsentContext> sdkProvider,
			Provider<ConsentStorage>	 storageProvider,
			Provider<ConsentFormConfig> configProvider,
			Provider<ConsentWebView> webViewProvider) {
		this.applicationProvider = applicationProvider;
		this.hostProvider = hostProvider;
		this.sdkProvider = sdkProvider;
		this.storageProvider = storageProvider;
		this.configProvider = configProvider;
		this.webViewProvider = webViewProvider;
	}

	@Override
	public final Object get() {
		// The web view provider is handed over unresolved, so no ConsentWebView is created here.
		return new ConsentForm(
				applicationProvider.get(),
				hostProvider.get(),
				sdkProvider.get(),
				storageProvider.get(),
				configProvider.get(),
				webViewProvider);
	}

}

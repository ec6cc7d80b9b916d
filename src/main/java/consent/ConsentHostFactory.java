/*
 * Builds a fresh ConsentHost on each get from the application, ad id provider and storage, each
 * read from its provider at call time.
 */
package consent;

import android.app.Application;

public final class ConsentHostFactory implements Factory<ConsentHost> {

	private final Provider<Application> applicationProvider;

	private final Provider<AdIdProvider> adIdProviderWrapper;

	private final Provider<ConsentStorage> storageProvider;

	public ConsentHostFactory(
			Provider<Application> applicationProvider,
			Provider<AdIdProvider> adIdProviderWrapper,
			Provider<ConsentStorage> storageProvider) {

		this.applicationProvider = applicationProvider;
		this.adIdProviderWrapper = adIdProviderWrapper;
		this.storageProvider = storageProvider;
	}

	@Override
	public final ConsentHost get() {
		// The ad id provider is cast to AdIdProviderWrapper first, so any other Provider class
		// throws ClassCastException here.
		return new ConsentHost(
				applicationProvider.get(),
				((AdIdProviderWrapper)adIdProviderWrapper).get(),
				storageProvider.get());
	}
}

/*
 * Dependency factory for DivTabsBinder. It keeps nine providers, and on each get() it takes one
 * value from every provider and passes them in constructor order to a new DivTabsBinder. create()
 * wraps the providers in a factory, and newInstance() builds a binder directly from values already
 * obtained, which is also the route get() takes.
 */
package div.tabs;

import android.content.Context;

import com.yandex.div.internal.widget.tabs.t_2;

import core.ImageLoader;
import core.ViewState;

import di.Factory;

import font.TypefaceProvider;

import inject.Provider;

import media.MediaTreeProvider;

import variables.Variables;

import view.ErrorCollector;
import view.TabsData;

public final class DivTabsFactory implements Factory<DivTabsBinder> {
  /**
   * The nine provider fields are set once in the constructor and are read only by get().
   */
  private final Provider<ViewState> viewStateProvider;
  private final Provider<TabsData> dataProvider;
  private final Provider<Variables> variablesProvider;
  private final Provider<t_2> tabsProvider;
  private final Provider<ImageLoader> imageLoaderProvider;
  private final Provider<TypefaceProvider> typefaceProvider;
  private final Provider<ErrorCollector> errorCollectorProvider;
  private final Provider<MediaTreeProvider> fontProvider;
  private final Provider<Context> contextProvider;

  public DivTabsFactory(Provider<ViewState> viewStateProvider,
      Provider<TabsData> dataProvider,
      Provider<Variables> variablesProvider,
      Provider<t_2> tabsProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<TypefaceProvider> typefaceProvider,
      Provider<ErrorCollector> errorCollectorProvider,
      Provider<MediaTreeProvider> fontProvider,
      Provider<Context> contextProvider) {
    super();
    this.viewStateProvider = viewStateProvider;
    this.dataProvider = dataProvider;
    this.variablesProvider = variablesProvider;
    this.tabsProvider = tabsProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.typefaceProvider = typefaceProvider;
    this.errorCollectorProvider = errorCollectorProvider;
    this.fontProvider = fontProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DivTabsBinder get() {
    // Calls every provider on each invocation, so each binder receives whatever those providers
    // hand out at that moment. A provider that throws stops the build before newInstance runs.
    return newInstance(viewStateProvider.get(), dataProvider.get(), variablesProvider.get(), tabsProvider.get(), imageLoaderProvider.get(), typefaceProvider.get(), errorCollectorProvider.get(), fontProvider.get(), contextProvider.get());
  }

  /**
   * Static equivalent of the constructor; it only stores the providers and does not call any of
   * them.
   */
  public static DivTabsFactory create(Provider<ViewState> viewStateProvider,
      Provider<TabsData> dataProvider,
      Provider<Variables> variablesProvider,
      Provider<t_2> tabsProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<TypefaceProvider> typefaceProvider, Provider<ErrorCollector> errorCollectorProvider,
      Provider<MediaTreeProvider> fontProvider, Provider<Context> contextProvider) {
    return new DivTabsFactory(viewStateProvider, dataProvider, variablesProvider, tabsProvider, imageLoaderProvider, typefaceProvider, errorCollectorProvider, fontProvider, contextProvider);
  }

  /**
   * Despite their ...Provider names, these parameters are plain values. The method forwards them
   * unchanged and in the same order to the DivTabsBinder constructor.
   */
  public static DivTabsBinder newInstance(ViewState viewStateProvider, TabsData dataProvider,
      Variables variablesProvider, t_2 tabsProvider,
      ImageLoader imageLoaderProvider,
      TypefaceProvider typefaceProvider,
      ErrorCollector errorCollectorProvider,
      MediaTreeProvider fontProvider,
      Context context) {
    return new DivTabsBinder(viewStateProvider, dataProvider, variablesProvider, tabsProvider, imageLoaderProvider, typefaceProvider, errorCollectorProvider, fontProvider, context);
  }
}

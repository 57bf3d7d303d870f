/*
 * Builds the export Decider by gathering nine dependencies from their providers and passing them
 * in fixed order to the module's decider method. The constructor and the static create take the
 * module plus the same nine providers in the same order and only store them, so no dependency is
 * resolved until get(). Each get() resolves every provider anew and calls decider again, so any
 * sharing of instances depends on the providers and the module, not on this class.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.decider.Decider;
import com.amazonaws.iot.greengrass.streammanager.export.filter.ExportStreamProcessor;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;
import com.amazonaws.iot.greengrass.streammanager.server.SingleTokenBlockingQueueAppendListener;
import com.amazonaws.iot.greengrass.streammanager.store.Store;
import com.amazonaws.iot.greengrass.streammanager.utils.ThreadSleeper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class ExportModule_DeciderFactory implements Factory<Decider> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  /**
   * The type alone does not mark this as the long-running pool; any Provider of ExecutorService
   * passed in this position fills the slot.
   */
  private final Provider<ExecutorService> longRunningPoolProvider;

  private final Provider<ExportStreamProcessor> exportStreamProcessorProvider;

  private final Provider<ExportManager> exportManagerProvider;

  private final Provider<UploadTaskRunner> uploadTaskRunnerProvider;

  private final Provider<Store> storeProvider;

  private final Provider<SingleTokenBlockingQueueAppendListener>
      singleTokenBlockingQueueAppendListenerProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<ThreadSleeper> sleeperProvider;

  public ExportModule_DeciderFactory(
      ExportModule module,
      Provider<Config> configProvider,
      Provider<ExecutorService> longRunningPoolProvider,
      Provider<ExportStreamProcessor> exportStreamProcessorProvider,
      Provider<ExportManager> exportManagerProvider,
      Provider<UploadTaskRunner> uploadTaskRunnerProvider,
      Provider<Store> storeProvider,
      Provider<SingleTokenBlockingQueueAppendListener>
          singleTokenBlockingQueueAppendListenerProvider,
      Provider<Clock> clockProvider,
      Provider<ThreadSleeper> sleeperProvider) {
    // Each assert guards one argument only when assertions are enabled; without them a null
    // provider is stored and surfaces as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert longRunningPoolProvider != null;
    this.longRunningPoolProvider = longRunningPoolProvider;
    assert exportStreamProcessorProvider != null;
    this.exportStreamProcessorProvider = exportStreamProcessorProvider;
    assert exportManagerProvider != null;
    this.exportManagerProvider = exportManagerProvider;
    assert uploadTaskRunnerProvider != null;
    this.uploadTaskRunnerProvider = uploadTaskRunnerProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert singleTokenBlockingQueueAppendListenerProvider != null;
    this.singleTokenBlockingQueueAppendListenerProvider =
        singleTokenBlockingQueueAppendListenerProvider;
    assert clockProvider != null;
    this.clockProvider = clockProvider;
    assert sleeperProvider != null;
    this.sleeperProvider = sleeperProvider;
  }

  @Override
  public Decider get() {
    // Providers are called left to right in decider's parameter order: config, long-running pool,
    // stream processor, export manager, upload task runner, store, append listener, clock,
    // sleeper. If one throws, the later ones are not called and no Decider is built; a null return
    // from decider throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.decider(
            configProvider.get(),
            longRunningPoolProvider.get(),
            exportStreamProcessorProvider.get(),
            exportManagerProvider.get(),
            uploadTaskRunnerProvider.get(),
            storeProvider.get(),
            singleTokenBlockingQueueAppendListenerProvider.get(),
            clockProvider.get(),
            sleeperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point taking the same arguments as the constructor in the same order; it passes
   * them on by position, so the two parameter lists must stay in step.
   */
  public static Factory<Decider> create(
      ExportModule module,
      Provider<Config> configProvider,
      Provider<ExecutorService> longRunningPoolProvider,
      Provider<ExportStreamProcessor> exportStreamProcessorProvider,
      Provider<ExportManager> exportManagerProvider,
      Provider<UploadTaskRunner> uploadTaskRunnerProvider,
      Provider<Store> storeProvider,
      Provider<SingleTokenBlockingQueueAppendListener>
          singleTokenBlockingQueueAppendListenerProvider,
      Provider<Clock> clockProvider,
      Provider<ThreadSleeper> sleeperProvider) {
    return new ExportModule_DeciderFactory(
        module,
        configProvider,
        longRunningPoolProvider,
        exportStreamProcessorProvider,
        exportManagerProvider,
        uploadTaskRunnerProvider,
        storeProvider,
        singleTokenBlockingQueueAppendListenerProvider,
        clockProvider,
        sleeperProvider);
  }
}

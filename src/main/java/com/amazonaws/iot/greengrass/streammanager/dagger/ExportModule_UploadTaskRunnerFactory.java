/*
 * Supplies an UploadTaskRunner on each get() by asking the configuration and export manager
 * providers for current instances and passing them to the module's uploadTaskRunner method. The
 * factory holds no runner and caches nothing, so every get() calls the module again.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadTaskRunner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Wraps ExportModule.uploadTaskRunner, passing the current Config and the export manager.
 */
public final class ExportModule_UploadTaskRunnerFactory implements Factory<UploadTaskRunner> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  private final Provider<ExportManager> exportManagerProvider;

  public ExportModule_UploadTaskRunnerFactory(
      ExportModule module,
      Provider<Config> configProvider,
      Provider<ExportManager> exportManagerProvider) {
    // These asserts only take effect when the JVM runs with assertions enabled; otherwise a null
    // argument is stored as it is.
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
    assert exportManagerProvider != null;
    this.exportManagerProvider = exportManagerProvider;
  }

  @Override
  public UploadTaskRunner get() {
    // A null runner from the module becomes a NullPointerException with this message instead of
    // being handed to the caller.
    return Preconditions.checkNotNull(
        module.uploadTaskRunner(configProvider.get(), exportManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UploadTaskRunner> create(
      ExportModule module,
      Provider<Config> configProvider,
      Provider<ExportManager> exportManagerProvider) {
    return new ExportModule_UploadTaskRunnerFactory(module, configProvider, exportManagerProvider);
  }
}

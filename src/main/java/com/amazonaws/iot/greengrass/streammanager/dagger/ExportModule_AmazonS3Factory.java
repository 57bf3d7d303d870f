/*
 * Provides an S3 client by calling the module with the Config supplied at the time of the call.
 * Construction only stores the module and the provider, and each get() builds the client again.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.s3.AmazonS3;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Wraps ExportModule.amazonS3 so Dagger can build the S3 client from the current Config.
 */
public final class ExportModule_AmazonS3Factory implements Factory<AmazonS3> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  public ExportModule_AmazonS3Factory(
      ExportModule module, Provider<Config> configProvider) {
    // These asserts run only when the JVM enables assertions. Without that, a null module or
    // provider is stored and fails later in get().
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public AmazonS3 get() {
    // The factory keeps no instance, so every call asks the provider for the Config and the module
    // for a new client. A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.amazonS3(configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * A static entry point that does the same as the constructor, taking the module and the provider
   * in the same order.
   */
  public static Factory<AmazonS3> create(
      ExportModule module, Provider<Config> configProvider) {
    return new ExportModule_AmazonS3Factory(module, configProvider);
  }
}

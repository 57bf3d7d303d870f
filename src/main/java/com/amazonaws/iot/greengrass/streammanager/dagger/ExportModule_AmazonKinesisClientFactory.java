/*
 * Supplies an AmazonKinesis client: get() reads a Config from configProvider and passes it to the
 * module's amazonKinesisClient, so the client is configured from whatever Config that provider
 * yields at call time.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.kinesis.AmazonKinesis;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExportModule_AmazonKinesisClientFactory implements Factory<AmazonKinesis> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  public ExportModule_AmazonKinesisClientFactory(
      ExportModule module, Provider<Config> configProvider) {
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public AmazonKinesis get() {
    // A null from amazonKinesisClient becomes a NullPointerException with this message; no client
    // is kept here, so repeated get() calls go through the module each time.
    return Preconditions.checkNotNull(
        module.amazonKinesisClient(configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AmazonKinesis> create(
      ExportModule module, Provider<Config> configProvider) {
    return new ExportModule_AmazonKinesisClientFactory(module, configProvider);
  }
}

/*
 * A Dagger factory for the IoT SiteWise client: get reads Config from its provider and delegates
 * to ExportModule.awsIoTSitewiseClient, rejecting a null result. Nothing is cached here, so each
 * get call builds a new client through a new AWSClientFactory.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.iotsitewise.AWSIoTSiteWise;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExportModule_AwsIoTSitewiseClientFactory implements Factory<AWSIoTSiteWise> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  public ExportModule_AwsIoTSitewiseClientFactory(ExportModule module,
      Provider<Config> configProvider) {
    // Assertions run only with -ea; otherwise a null argument is stored without a check.
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public AWSIoTSiteWise get() {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        module.awsIoTSitewiseClient(configProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the constructor with the same arguments.
   */
  public static Factory<AWSIoTSiteWise> create(ExportModule module,
      Provider<Config> configProvider) {
    return new ExportModule_AwsIoTSitewiseClientFactory(module, configProvider);
  }
}

/*
 * Supplies an AWSIoTAnalytics client: get() takes a Config from configProvider and passes it to
 * the module's awsIoTAnalytics, so the client reflects the Config that provider returns at call
 * time.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.Config;
import com.amazonaws.services.iotanalytics.AWSIoTAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExportModule_AwsIoTAnalyticsFactory implements Factory<AWSIoTAnalytics> {
  private final ExportModule module;

  private final Provider<Config> configProvider;

  public ExportModule_AwsIoTAnalyticsFactory(ExportModule module, Provider<Config> configProvider) {
    assert module != null;
    this.module = module;
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override
  public AWSIoTAnalytics get() {
    // A null from awsIoTAnalytics throws NullPointerException with this message; because nothing
    // is cached, every get() resolves the Config and calls the module again.
    return Preconditions.checkNotNull(
        module.awsIoTAnalytics(configProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AWSIoTAnalytics> create(
      ExportModule module, Provider<Config> configProvider) {
    return new ExportModule_AwsIoTAnalyticsFactory(module, configProvider);
  }
}

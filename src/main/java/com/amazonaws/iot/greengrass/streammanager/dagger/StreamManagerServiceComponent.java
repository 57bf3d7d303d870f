/*
 * Declares the Dagger component for the singleton scope, built from four modules, exposing the
 * server, export decider, worker pool, stores and telemetry that the service takes from the object
 * graph.
 */
package com.amazonaws.iot.greengrass.streammanager.dagger;

import com.amazonaws.iot.greengrass.streammanager.common.TelemetryManager;
import com.amazonaws.iot.greengrass.streammanager.export.decider.Decider;
import com.amazonaws.iot.greengrass.streammanager.server.StreamServer;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import dagger.Component;

import java.util.concurrent.ExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

import org.mapdb.DB;

/**
 * These modules must together supply every accessor's type; overlapping includes, such as
 * StreamServerModule's, are merged by Dagger.
 */
@Component(modules = {CommonModule.class, DataStoreModule.class, ExportModule.class, StreamServerModule.class})
@Singleton
public interface StreamManagerServiceComponent {
  StreamServer streamServer();

  Decider decider();

  // Unqualified, so it resolves to the same ExecutorService binding that StreamServer receives.
  ExecutorService longRunningPool();

  // The qualifier must match the @Named("logstore") binding, or Dagger fails at compile time with
  // a missing-binding error.
  @Named(DataStoreModule.LOG_STORE)
  Store store();

  DB metadataStore();

  TelemetryManager telemetryManager();
}

package com.brivitra.patientengagement.core.component;

/**
 * Marker interface for every component API that can be registered with ComponentAPIProvider.
 */
public interface IComponentAPI {
}

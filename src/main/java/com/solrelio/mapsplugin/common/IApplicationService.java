/*
 * Marker interface with no methods for the application service.
 */
package com.solrelio.mapsplugin.common;

public interface IApplicationService {
}

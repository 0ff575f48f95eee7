/*
 * Implements the empty application service interface and adds no members of its own.
 */
package com.solrelio.mapsplugin.service.common;

import com.solrelio.mapsplugin.common.IApplicationService;

public class ApplicationService implements IApplicationService {
}

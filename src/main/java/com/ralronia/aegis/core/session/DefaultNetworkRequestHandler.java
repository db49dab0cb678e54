/*
 * Public subclass of NetworkRequestHandler that adds no behavior of its own.
 */
package com.ralronia.aegis.core.session;

public class DefaultNetworkRequestHandler extends NetworkRequestHandler {
}

package com.ralronia.aegis.core.http;

/**
 * Receives a failure together with whatever response data was available, which may be partial.
 */
public interface ErrorCallback {

  /**
   * Listener for exceptions encountered.
   *
   * @param data        response data
   * @param exception   {@link Exception}
   */
  void onError(String data, Exception exception);
}

package com.ralronia.aegis.core.http;

import java.io.IOException;

/**
 * Three outcomes of one request: a response, a transport IOException, or an error response from
 * the server.
 */
public interface ResponseCallback {

  /**
   * Called when a response to an HTTP request is received successfully.
   *
   * @param statusCode  HTTP status code.
   * @param response    response body string.
   */
  void onResponse(int statusCode, String response);

  /**
   * Called when an {@link IOException} occurs while making the HTTP request.
   *
   * @param e the {@link IOException} encountered.
   */
  void onFailure(IOException e);

  /**
   * Called when the server returns an error response.
   *
   * @param statusCode  HTTP status code of the error response.
   * @param errorBody   response body string.
   */
  void onErrorResponse(int statusCode, String errorBody);

}

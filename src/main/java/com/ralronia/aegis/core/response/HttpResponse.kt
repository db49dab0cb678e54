package com.ralronia.aegis.core.response

import okhttp3.Headers

/**
 * Outcome of one request made through [com.ralronia.aegis.core.http.NetworkClient]: the status
 * code (-1 when no response arrived), the body, the error text ([message]) or the exception, and
 * the response headers.
 */
data class HttpResponse(
  val code: Int,
  val body: String?,
  val isSuccessful: Boolean,
  val message: String?,
  val exception: Exception?,
  val headers: Headers?,
)

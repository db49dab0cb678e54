package com.ralronia.aegis.core.interceptor

import com.ralronia.aegis.core.http.ErrorCallback
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request that failed to reach its host on each of [hosts] in turn, reporting every host
 * that failed to [errorCallback]. The last failure is thrown when no host answers.
 */
internal class FallbackDns(
  private val hosts: List<String>,
  private val errorCallback: ErrorCallback?,
) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    var failure: IOException
    try {
      return chain.proceed(request)
    } catch (e: IOException) {
      // With no fallback hosts, the original exception is rethrown without being reported.
      if (hosts.isEmpty()) throw e
      errorCallback?.onError(request.url.host, e)
      failure = e
    }
    for (host in hosts) {
      try {
        // Only the host changes; scheme, port, path and query stay the same.
        return chain.proceed(request.newBuilder().url(request.url.newBuilder().host(host).build()).build())
      } catch (e: IOException) {
        errorCallback?.onError(host, e)
        failure = e
      }
    }
    // The exception from the last host tried.
    throw failure
  }
}

package com.ralronia.aegis.core.http

import android.content.Context
import com.ralronia.aegis.R
import com.ralronia.aegis.core.http.HttpMethod.DELETE
import com.ralronia.aegis.core.http.HttpMethod.GET
import com.ralronia.aegis.core.http.HttpMethod.PATCH
import com.ralronia.aegis.core.http.HttpMethod.POST
import com.ralronia.aegis.core.http.HttpMethod.PUT
import com.ralronia.aegis.core.interceptor.AuthInterceptor
import com.ralronia.aegis.core.interceptor.FallbackDns
import com.ralronia.aegis.core.response.HttpResponse
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 *
 * A lightweight HTTP client used to issue synchronous and asynchronous requests.
 *
 *
 * Supports GET, POST, PUT, PATCH and DELETE requests, optional SSL pinning, fallback host names, and an
 * auth token interceptor.
 *
 *
 * SSL pinning requires the context, otherwise an exception will be thrown.
 *
 *
 * @property context Optional Android context used to build the SSL-pinned client.
 * @property fallbackHostNames Additional host names passed to [FallbackDns].
 * @property errorCallback Optional callback passed to [FallbackDns].
 * @property authToken Optional authentication token passed to [AuthInterceptor].
 */
internal class NetworkClient @JvmOverloads constructor(
  private val context: Context? = null,
  fallbackHostNames: List<String> = emptyList(),
  errorCallback: ErrorCallback? = null,
  private val authToken: String? = null,
) {

  /**
   * Fallback interceptor shared by the plain and the SSL-pinned client.
   */
  private val fallbackDns = FallbackDns(fallbackHostNames, errorCallback)

  /**
   * HTTP client used when SSL pinning is not enforced.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(30, SECONDS)
    .readTimeout(30, SECONDS)
    .writeTimeout(30, SECONDS)
    .retryOnConnectionFailure(true)
    .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
    .addInterceptor(AuthInterceptor(authToken))
    .addInterceptor(fallbackDns)
    .build()

  /**
   * Synchronous GET request.
   *
   * @param url The URL to request.
   * @return An [HttpResponse] containing the status code and payload.
   */
  fun get(url: URL) = request(url)

  /**
   * Asynchronous GET request.
   *
   * @param url The URL to request.
   * @param callback Callback used to receive the response or failure.
   */
  fun getAsync(
    url: URL,
    callback: ResponseCallback,
  ) {
    // Async calls made through these helpers never use SSL pinning.
    send(url = url, callback = callback)
  }

  /**
   * Synchronous POST request.
   *
   * @param url The URL to send the request to.
   * @param payload The request body.
   * @return An [HttpResponse] containing the status code and payload.
   */
  fun post(
    url: URL,
    payload: String,
  ) = request(url = url, method = POST, payload = payload)

  /**
   * Asynchronous POST request.
   *
   * @param url The URL to send the request to.
   * @param payload The request body.
   * @param callback Callback used to receive the response or failure.
   */
  fun postAsync(
    url: URL,
    payload: String,
    callback: ResponseCallback,
  ) {
    send(url = url, method = POST, payload = payload, callback = callback)
  }

  /**
   * Performs a synchronous HTTP request without SSL pinning.
   * Returns a structured [HttpResponse], never throwing network
   * exceptions.
   *
   * @param url The URL to request.
   * @param method The HTTP method to use.
   * @param headers Optional HTTP headers.
   * @param payload Optional request body.
   * @return An [HttpResponse] containing the status code and response data.
   */
  fun request(
    url: URL,
    method: HttpMethod = GET,
    headers: Headers = Headers.Builder().build(),
    payload: String? = null,
  ): HttpResponse {
    // Always uses the plain client; pinning is reachable only through execute or send with ssl set
    // to true.
    return execute(url = url, method = method, headers = headers, payload = payload, ssl = false)
  }

  /**
   * Executes a synchronous HTTP request.
   * Returns an [HttpResponse] representing either a successful
   * or unsuccessful network outcome.
   *
   * @param url The request URL.
   * @param method The HTTP method to use.
   * @param headers Optional HTTP headers.
   * @param payload Optional request payload.
   * @param ssl Whether SSL pinning should be used.
   * @return A structured [HttpResponse] containing success or failure details.
   */
  fun execute(
    url: URL,
    method: HttpMethod,
    headers: Headers,
    payload: String?,
    ssl: Boolean,
  ): HttpResponse {
    // A null payload becomes an empty body. GET ignores it, and DELETE uses its zero length to
    // send no body.
    val body = (payload ?: "").toRequestBody()
    val request = buildRequest(url = url, headers = headers, method = method, body = body).build()
    // Building the pinned client can throw (a null context fails requireNotNull, and the key store
    // may fail to load), so it is caught and reported as an HttpResponse with code -1 rather than
    // thrown.
    val httpClient = try {
      if (ssl) {
        createPinnedClient()
      } else {
        client
      }
    } catch (exception: Exception) {
      return HttpResponse(
        code = -1,
        body = null,
        isSuccessful = false,
        message = "Failed to create HTTP client: ${exception.message}",
        exception = exception,
        headers = null,
      )
    }
    // Network and I/O failures are also returned with code -1 and a null body, so callers must
    // check isSuccessful or code rather than expect an exception.
    return try {
      val response = httpClient.newCall(request).execute()
      // use closes the response and releases the connection even when reading the body throws.
      response.use {
        // The body can be read only once, so it is read a single time and reused for both body and
        // message.
        val responseBody = it.body?.string()
        val responseCode = it.code
        HttpResponse(
          code = responseCode,
          body = responseBody,
          isSuccessful = it.isSuccessful,
          message = if (it.isSuccessful) null else responseBody,
          exception = null,
          headers = it.headers,
        )
      }
    } catch (exception: Exception) {
      HttpResponse(
        code = -1,
        body = null,
        isSuccessful = false,
        message = exception.message,
        exception = exception,
        headers = null,
      )
    }
  }

  /**
   * Sends an HTTP request asynchronously using the provided callback.
   *
   * @param url The request URL.
   * @param method HTTP method.
   * @param headers Optional request headers.
   * @param payload Optional request body.
   * @param ssl Whether to enforce SSL pinning.
   * @param callback Callback used to receive the result.
   */
  fun send(
    url: URL,
    method: HttpMethod = GET,
    headers: Headers = Headers.Builder().build(),
    payload: String? = null,
    ssl: Boolean = false,
    callback: ResponseCallback,
  ) {
    val body = (payload ?: "").toRequestBody()
    val request = buildRequest(url, headers, method, body).build()
    enqueue(request, callback, ssl)
  }

  private fun buildRequest(
    url: URL,
    headers: Headers,
    method: HttpMethod,
    body: RequestBody
  ): Request.Builder {
    val requestBuilder =
      Request.Builder()
        .url(redirect(url))
        .headers(headers)

    when (method) {
      GET -> requestBuilder.get()
      POST -> requestBuilder.post(body)
      PUT -> requestBuilder.put(body)
      PATCH -> requestBuilder.patch(body)
      DELETE -> {
        // An empty payload has content length 0, so DELETE is sent without a body; any non-empty
        // payload is attached.
        if (body.contentLength() !=0L) requestBuilder.delete(body)
        else requestBuilder.delete()
      }
    }
    return requestBuilder
  }

  private fun enqueue(
    request: Request,
    callback: ResponseCallback,
    ssl: Boolean
  ) {
    // Unlike execute, a failure to build the pinned client here (no context, unreadable key store)
    // is thrown to the caller and never reaches the callback.
    return (if (ssl) createPinnedClient() else client)
      .newCall(request)
      .enqueue(
        ResponseDelegate(
          callback = callback,
        ),
      )
  }

  /**
   * Creates an SSL-pinned [OkHttpClient] using the key store in the raw
   * resource vdo_certificate.
   *
   * @return A configured [OkHttpClient] instance.
   */
  private fun createPinnedClient(): OkHttpClient {
    // SSL pinning needs the context to reach the raw resource; without it this throws
    // IllegalArgumentException.
    val ctx = requireNotNull(context) {
      "Context can not be null with ssl pinning"
    }
    // The resource stream is closed by use once the key store has been loaded from it.
    val certificate = ctx.resources.openRawResource(R.raw.vdo_certificate)
    certificate.use { raw ->
      // Load keystore with certificate
      val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(raw, "KEYSTORE_PASSWORD".toCharArray())
      }
      // Initialize trust manager
      val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      trustManagerFactory.init(keyStore)

      // Create SSL context with custom trust manager
      val sslContext = SSLContext.getInstance("TLS").apply {
        // Key managers are null, so no client certificate is presented; only the server side is
        // checked against the loaded key store.
        init(null, trustManagerFactory.trustManagers, SecureRandom())
      }
      // create client
      return OkHttpClient.Builder()
        .sslSocketFactory(sslContext.socketFactory, trustManagerFactory.trustManagers[0] as X509TrustManager)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .addInterceptor(AuthInterceptor(authToken))
        .addInterceptor(fallbackDns)
        .build()
    }
  }

  /**
   * Internal [Callback] wrapper used to deliver network responses back
   * through [ResponseCallback].
   */
  private class ResponseDelegate(private val callback: ResponseCallback) : Callback {
    override fun onFailure(
      call: Call,
      e: IOException,
    ) {
      // Only transport failures arrive here. HTTP error statuses go to onResponse.
      callback.onFailure(e)
    }

    override fun onResponse(
      call: Call,
      response: Response,
    ) {
      // use closes the response after the callback returns, so the callback gets only the code and
      // the body string, not the stream.
      response.use {
        // Any status outside 200..299 counts as an error response. A missing body is reported as
        // "Unknown error".
        if (!response.isSuccessful) {
          callback.onErrorResponse(response.code, response.body?.string() ?: "Unknown error")
        } else {
          // A missing body on success is delivered as an empty string, never null.
          callback.onResponse(response.code, response.body?.string() ?: "")
        }
      }
    }
  }

  companion object {
    /**
     * Java system property with a base URL such as http://127.0.0.1:8765: when set, every request
     * goes to that base with its own path and query, in place of its scheme, host and port.
     */
    const val SERVER_PROPERTY = "aegis.server"

    fun redirect(url: URL): URL =
      System.getProperty(SERVER_PROPERTY)?.let { URL(it.trimEnd('/') + url.file) } ?: url
  }
}

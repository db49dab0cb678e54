package com.ralronia.aegis.core.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/** Sends [authToken], when there is one, as the Authorization header of every request. */
internal class AuthInterceptor(private val authToken: String?) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    // With a null or empty token the request goes out unchanged, with no empty Authorization
    // header.
    if (authToken.isNullOrEmpty()) return chain.proceed(request)
    // header() replaces any Authorization value set earlier in the chain.
    return chain.proceed(request.newBuilder().header("Authorization", authToken).build())
  }
}

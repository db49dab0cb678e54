/*
 * Exposes connectivity as LiveData. While it has an active observer, it registers a
 * default-network callback that posts true on available and false on lost. Each time it becomes
 * active, it also posts the current state once first. onInactive unregisters the callback that the
 * last onActive created, so the two must stay paired.
 */
package com.ralronia.aegis.core.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

/**
 * A [LiveData] connectivity state, true for available, false for unavailable
 */
class NetworkStateLiveData(private val reference: WeakReference<Context?>) :
    LiveData<Boolean>() {
    private val connectivityManager: ConnectivityManager = reference.get()
        ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun refreshState() {
        // Posts the legacy isConnected flag first. When an active network exists, a second post
        // overrides it. That post is true only for cellular, Wi-Fi or Ethernet transport, and
        // false when the network's capabilities are null.
        postValue(connectivityManager.activeNetworkInfo?.isConnected == true)
        connectivityManager.activeNetwork?.apply {
            connectivityManager.getNetworkCapabilities(this)?.apply {
                postValue(with(this) {
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                })
            } ?: postValue(false)
        }
    }

    override fun onActive() {
        super.onActive()
        refreshState()
        // A new callback is created on each activation and kept in networkCallback, so onInactive
        // can unregister that same instance.
        connectivityManager.registerDefaultNetworkCallback(createCallback())
    }

    override fun onInactive() {
        super.onInactive()
        // networkCallback is lateinit and is set only in onActive, which LiveData calls before
        // onInactive.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    private fun createCallback(): ConnectivityManager.NetworkCallback {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                postValue(true)
            }

            override fun onLost(network: Network) {
                postValue(false)
            }
        }
        return networkCallback
    }
}

/*
 * Wraps a one-argument function as a LiveData Observer that passes each value to it. Equality and
 * hash code come from the wrapped function, so two wrappers around the same function compare
 * equal.
 */
package com.ralronia.aegis.ui.view.internal

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            // Any observer that is also a FunctionAdapter matches when both delegate to an equal
            // function, whatever its class.
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = functionDelegate.hashCode()
}

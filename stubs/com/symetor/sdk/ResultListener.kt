// Stand-in for the bank (CCB) SDK's result callback: a request calls it once with its response,
// or with null and the exception that stopped it.
package com.symetor.sdk

abstract class ResultListener<T> {
    abstract fun onExecuted(response: T, exception: Exception?)
}

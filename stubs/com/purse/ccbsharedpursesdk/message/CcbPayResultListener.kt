// Stand-in for the bank's shared-purse SDK listener: receives each message of a pay run.
package com.purse.ccbsharedpursesdk.message

interface CcbPayResultListener {
    fun sendMessage(message: String)
}

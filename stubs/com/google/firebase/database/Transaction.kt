/* Stand-in for the Realtime Database's Transaction (Handler, Result, success, abort). */
package com.google.firebase.database

object Transaction {

    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(val isSuccess: Boolean, internal val data: MutableData)

    @JvmStatic
    fun success(resultData: MutableData) = Result(true, resultData)

    @JvmStatic
    fun abort() = Result(false, MutableData(null))
}

package app.connection.servers

import aNAp.aNAp_2

/**
 * invoke() throws if called before result is assigned.
 */
class FetchResultLambda {
    lateinit var result: aNAp_2
    fun invoke(): aNAp_2 = result
}

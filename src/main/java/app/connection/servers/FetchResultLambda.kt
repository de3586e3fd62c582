/*
 * Holds a Response that is assigned later; calling invoke before assignment throws
 * UninitializedPropertyAccessException.
 */
package app.connection.servers

import retrofit2.Response

class FetchResultLambda {
    lateinit var result: Response<*>
    fun invoke(): Response<*> = result
}

/*
 * Retrofit declaration of a suspending GET to a full URL with t and block query parameters,
 * discarding the response body.
 */
package app.prefs.remote;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.Response;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RemoteService {
    @GET
    Object send(@Url String url, @Query("t") long t, @Query("block") String block,
            Continuation<? super Response<Unit>> continuation);
}

/*
 * Fetches the install referrer once and publishes it as a key/value map through the referrerParams
 * LiveData. getInstallReferrer runs on an IO coroutine. A referrer already saved in SettingsStore
 * is parsed and posted at once; otherwise a ReferrerClient is built and connected with listener.
 * For code 0 the listener reads the referrer, saves it, posts the parsed map and then ends the
 * connection. The coroutine and the callback share the client field, and a single instance is
 * reached through getInstance.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import app.referrer.install.api.ReferrerClient;
import app.referrer.install.api.ReferrerClientListener;
import app.referrer.install.api.ReferrerDetails;
import app.tunnel.util.DebugLog;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.List;

public final class InstallReferrerRepository {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static String TAG = "InstallReferrerRepository";
    /**
     * Volatile so that the double-checked locking in getOrCreateInstance sees a fully built
     * instance from any thread.
     */
    public static volatile InstallReferrerRepository instance;
    /**
     * Set by the coroutine in getInstallReferrer and read by the listener. Each call that finds no
     * stored referrer replaces it with a new client.
     */
    public ReferrerClient client;
    /**
     * Posted from background threads with postValue, so observers receive either the stored
     * referrer or the freshly fetched one.
     */
    public final MutableLiveData<HashMap<String, String>> referrerParams = new MutableLiveData<>();
    /**
     * Reads the referrer once the service connection is set up. Non-zero codes are only logged;
     * the connection is ended either way.
     */
    public ReferrerClientListener listener = new ReferrerClientListener() {
        @Override
        public void onInstallReferrerSetupFinished(int code) {
            DebugLog.logMessage(Companion.getTAG(), new ReferrerCodeLog(code));
            if (code == 0) {
                try {
                    ReferrerClient referrerClient = client;
                    ReferrerDetails details;
                    if (referrerClient != null) {
                        details = referrerClient.getReferrerDetails();
                    } else {
                        details = null;
                    }
                    String referrer;
                    if (details != null) {
                        referrer = details.getReferrer();
                    } else {
                        referrer = null;
                    }
                    // TextUtils.isEmpty is true for null as well as for "". A missing client,
                    // missing details or empty referrer therefore all skip storing and posting.
                    if (!TextUtils.isEmpty(referrer)) {
                        SettingsStore preferences = SettingsStore.INSTANCE;
                        // Saved before posting so that later getInstallReferrer calls take the
                        // stored path and never reach the service.
                        preferences.setInstallReferrer(referrer);
                        HashMap<String, String> params = parseReferrer(referrer);
                        referrerParams.postValue(params);
                    }
                } catch (Exception e) {
                    // Any failure while reading or parsing is only logged, and the code still
                    // falls through to end the connection.
                    DebugLog.logError(Companion.getTAG(), e);
                }
            }
            // The client is only needed for one read, so the connection is ended after it, whatever
            // the code.
            ReferrerClient connectedClient = client;
            if (connectedClient != null) {
                connectedClient.endConnection();
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
    };

    public static InstallReferrerRepository getInstance() {
        return Companion.getOrCreateInstance();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * The outer unsynchronized check skips the lock once the instance exists. The inner check
         * stops two threads from both creating one.
         */
        public final InstallReferrerRepository getOrCreateInstance() {
            if (InstallReferrerRepository.instance == null) {
                synchronized (InstallReferrerRepository.class) {
                    if (InstallReferrerRepository.instance == null) {
                        InstallReferrerRepository.instance = new InstallReferrerRepository();
                    }
                }
            }
            // Reads the volatile field once into a local so that the null check and the return use
            // the same value.
            InstallReferrerRepository repository = InstallReferrerRepository.instance;
            if (repository != null) {
                return repository;
            }
            Intrinsics.throwNpe();
            throw null;
        }

        public final String getTAG() {
            return InstallReferrerRepository.TAG;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Returns at once. The work runs later on an IO thread, and the result arrives only through
     * referrerParams.
     */
    public final void getInstallReferrer(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Uses the stored referrer if there is one, otherwise connects to the referrer service
        final class GetInstallReferrerTask extends SuspendLambda implements Function2<Object, Object, Object> {
            @Override
            public final Object invokeSuspend(Object result) {
                IntrinsicsKt.getCOROUTINE_SUSPENDED();
                ResultKt.throwOnFailure(result);
                // A referrer saved by an earlier listener run bypasses the service: it is parsed
                // and posted straight away.
                String stored = SettingsStore.INSTANCE.getInstallReferrer();
                if (!TextUtils.isEmpty(stored)) {
                    InstallReferrerRepository.this.referrerParams.postValue(InstallReferrerRepository.this.parseReferrer(stored));
                    return Unit.INSTANCE;
                }
                // Stored in the shared field before startConnection, because the listener reads
                // and ends the client through that field.
                InstallReferrerRepository.this.client = ReferrerClient.newBuilder(context).build();
                try {
                    ReferrerClient referrerClient = InstallReferrerRepository.this.client;
                    if (referrerClient != null) {
                        referrerClient.startConnection(InstallReferrerRepository.this.listener);
                    }
                } catch (Exception e) {
                    DebugLog.logError(Companion.getTAG(), e);
                }
                return Unit.INSTANCE;
            }

            public GetInstallReferrerTask(Continuation completion) {
                super(2, completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                Intrinsics.checkParameterIsNotNull(completion, "completion");
                GetInstallReferrerTask task = new GetInstallReferrerTask(completion);
                return (Continuation<Unit>) (Continuation) task;
            }

            @Override
            public final Object invoke(Object scope, Object completion) {
                return ((GetInstallReferrerTask) (Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            }
        }
        // GlobalScope ties the task to no lifecycle, so it runs to completion regardless of the
        // caller.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new GetInstallReferrerTask(null));
    }

    /**
     * Splits a query-style string into a map. For example, "utm_source=a&utm_medium=b" gives
     * {utm_source=a, utm_medium=b}, and a null input yields an empty map.
     */
    public final HashMap<String, String> parseReferrer(String referrer) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (referrer != null) {
            List pairs = StringsKt.split((CharSequence) referrer, new String[]{"&"}, false, 0);
            if (pairs != null) {
                for (Object pair : pairs) {
                    List keyValue = StringsKt.split((CharSequence) pair, new String[]{"="}, false, 0);
                    // Only pairs with exactly one '=' and both sides non-empty are kept, so
                    // "a=b=c", "a=" and "=b" are dropped. A repeated key keeps its last value.
                    if (keyValue.size() == 2 && ((CharSequence) keyValue.get(0)).length() > 0
                            && ((CharSequence) keyValue.get(1)).length() > 0) {
                        hashMap.put((String) keyValue.get(0), (String) keyValue.get(1));
                    }
                }
            }
        }
        DebugLog.logMessage(TAG, new UtmSourceLog(hashMap));
        return hashMap;
    }
}

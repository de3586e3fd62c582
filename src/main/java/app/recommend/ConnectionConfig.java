/*
 * Holds connection settings in a singleton and turns the country-list setting into a weighted pick
 * of one country. The six values are read through delegates obtained from the inherited intConfig
 * and stringConfig. The static block must run in its order: it builds the property references into
 * $$delegatedProperties, creates INSTANCE, then asks INSTANCE for each delegate. Each getter
 * passes the reference at a fixed index, so the array order and the getter indices must stay
 * aligned. selectCountry calls parseCountryConfig on every call and then narrows the parsed list
 * to one entry or to none.
 */
package app.recommend;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import app.core.common.base.config.RateDialogBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.reflect.KProperty;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionConfig extends RateDialogBase {
    public static final KProperty<?>[] $$delegatedProperties;
    public static final ConnectionConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty connectCountryList;
    public static final kotlin.properties.ReadOnlyProperty connectTimeout;
    public static final kotlin.properties.ReadOnlyProperty connectTotalTimeout;
    public static final kotlin.properties.ReadOnlyProperty connectedDelayTime;
    public static final kotlin.properties.ReadOnlyProperty firstLoadConnectAdTimeout;
    public static final kotlin.properties.ReadOnlyProperty loadConnectAdTimeout;

    static {
        PropertyReference1Impl connectTimeoutRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "connectTimeout", "getConnectTimeout()I");
        Reflection.property1(connectTimeoutRef);
        PropertyReference1Impl connectedDelayTimeRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "connectedDelayTime", "getConnectedDelayTime()I");
        Reflection.property1(connectedDelayTimeRef);
        PropertyReference1Impl connectTotalTimeoutRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "connectTotalTimeout", "getConnectTotalTimeout()I");
        Reflection.property1(connectTotalTimeoutRef);
        PropertyReference1Impl loadConnectAdTimeoutRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "loadConnectAdTimeout", "getLoadConnectAdTimeout()I");
        Reflection.property1(loadConnectAdTimeoutRef);
        PropertyReference1Impl firstLoadConnectAdTimeoutRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "firstLoadConnectAdTimeout", "getFirstLoadConnectAdTimeout()I");
        Reflection.property1(firstLoadConnectAdTimeoutRef);
        PropertyReference1Impl connectCountryListRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ConnectionConfig.class), "connectCountryList", "getConnectCountryList()Ljava/lang/String;");
        Reflection.property1(connectCountryListRef);
        KProperty<?>[] properties = {connectTimeoutRef, connectedDelayTimeRef, connectTotalTimeoutRef, loadConnectAdTimeoutRef, firstLoadConnectAdTimeoutRef, connectCountryListRef};
        $$delegatedProperties = properties;
        // INSTANCE must exist before the delegates below, because intConfig and stringConfig are
        // instance methods called on it.
        INSTANCE = new ConnectionConfig();
        connectTimeout = INSTANCE.intConfig("connect_server_timeout", 20);
        connectedDelayTime = INSTANCE.intConfig("connected_delay_time", 0);
        connectTotalTimeout = INSTANCE.intConfig("connect_server_total_timeout", 40);
        loadConnectAdTimeout = INSTANCE.intConfig("load_after_ad_timeout", 5);
        firstLoadConnectAdTimeout = INSTANCE.intConfig("first_load_after_ad_timeout", 8);
        // The string given with this key is a JSON object whose countryList holds "code:weight"
        // strings. parseCountryConfig and selectCountry rely on that shape.
        connectCountryList = INSTANCE.stringConfig("connect_country_list", "{\n                    \"switch\":\"1\",\n                    \"countryList\":[\n                    \"us:60\",\n                    \"sg:40\"\n                    ]\n                }");
    }

    public ConnectionConfig() {
        super("fun_connection");
    }

    /**
     * Parsed country setting: the switch flag read as an int, plus the list of entries.
     * selectCountry overwrites the list with its result, so the list is mutable state of the
     * returned object.
     */
    public static final class ConnectCountry {
        public int switchValue;
        public List<String> countryList;

        public ConnectCountry(int aSwitchValue, List<String> aCountryList) {
            this.switchValue = aSwitchValue;
            this.countryList = aCountryList;
        }

        public final int getSwitchValue() {
            return this.switchValue;
        }

        public final List<String> getCountryList() {
            return this.countryList;
        }

        public final void setCountryList(List<String> list) {
            this.countryList = list;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                // Equal when both the switch value and the lists match. Intrinsics.areEqual treats
                // two null lists as equal.
                return (other instanceof ConnectCountry) && this.switchValue == ((ConnectCountry) other).switchValue && Intrinsics.areEqual(this.countryList, ((ConnectCountry) other).countryList);
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the fields as 31 * switch + list hash, with a null list counting as 0,
            // which stays consistent with equals.
            int result = this.switchValue * 31;
            List<String> list = this.countryList;
            return result + (list != null ? list.hashCode() : 0);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ConnectCountry(switch=");
            sb.append(this.switchValue);
            sb.append(", countryList=");
            sb.append(this.countryList);
            sb.append(")");
            return sb.toString();
        }
    }

    public final ConnectCountry parseCountryConfig() {
        try {
            String data = getConnectCountryList();
            // A malformed string makes the JSONObject constructor throw JSONException, which the
            // catch below rethrows unchecked through sneakyThrow.
            JSONObject jObj = new JSONObject(data);
            List tempList = kotlin.collections.CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList());
            JSONArray array = jObj.optJSONArray("countryList");
            // A missing or non-array countryList leaves the list empty instead of failing.
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    // optString turns an element that is not a string into its text form.
                    String optString = array.optString(i);
                    tempList.add(optString);
                }
            }
            // optInt reads the quoted "1" in the configured JSON as 1, and yields 0 when the key
            // is absent or not numeric.
            return new ConnectCountry(jObj.optInt("switch", 0), tempList);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Picks one of the configured countries ("code:weight") that is among the candidates,
     * weighted by its share out of 100; the last matching entry takes the remaining share.
     */
    public final ConnectCountry selectCountry(List<String> candidateNations) {
        // Draws a value in 1..100 inclusive, which is compared against running weight totals
        // below.
        int random = kotlin.ranges.RangesKt.random(new IntRange(1, 100), Random.Default);
        ConnectCountry it = parseCountryConfig();
        Iterable countries = it.getCountryList();
        boolean matches = false;
        Collection filtered = new ArrayList();
        for (Object element : countries) {
            String entry = (String) element;
            // Keeps only entries that contain a colon and whose part before the first colon is one
            // of the candidates. The configured order is preserved.
            if ((StringsKt.indexOf((CharSequence) entry, ":", 0, false) != -1) && candidateNations.contains(StringsKt.split(entry, new String[]{":"}, false, 0).get(0))) {
                matches = true;
            } else {
                matches = false;
            }
            if (matches) {
                filtered.add(element);
            }
        }
        List list = (List) filtered;
        int size = list.size();
        int prob = 0;
        for (int i = 0; i < size; i++) {
            List parts = StringsKt.split((CharSequence) list.get(i), new String[]{":"}, false, 0);
            int cur = 0;
            try {
                // A missing or non-numeric weight leaves cur at 0, so that entry is skipped unless
                // it is the last one.
                cur = Integer.parseInt((String) parts.get(1));
            } catch (Exception ignore) {
            }
            // Example with both us and sg as candidates and the shown list: us covers up to 60, so
            // a draw of 1..60 picks us (60 included, since us is checked first). sg is last, gets
            // 100 - 60 = 40 and covers 61..100. With only sg as a candidate, it is last, gets 100
            // and is always picked.
            if (i == list.size() - 1) {
                cur = 100 - prob;
            }
            if (cur > 100) {
                cur = 100;
            }
            // A non-positive share, for example when earlier weights already exceed 100, is
            // skipped without moving prob.
            if (cur > 0) {
                int next = prob + cur;
                if (prob <= random && next >= random) {
                    it.setCountryList(CollectionsKt.listOf(new String[]{(String) parts.get(0)}));
                    return it;
                }
                prob = next;
            }
        }
        // Reached when no entry matched the candidates or no range covered the draw. The caller
        // gets the switch value with an empty list.
        it.setCountryList(CollectionsKt.emptyList());
        return it;
    }

    public final int getConnectTimeout() {
        return ((Number) connectTimeout.getValue(this, $$delegatedProperties[0])).intValue();
    }

    public final int getConnectedDelayTime() {
        return ((Number) connectedDelayTime.getValue(this, $$delegatedProperties[1])).intValue();
    }

    public final int getConnectTotalTimeout() {
        return ((Number) connectTotalTimeout.getValue(this, $$delegatedProperties[2])).intValue();
    }

    public final int getLoadConnectAdTimeout() {
        return ((Number) loadConnectAdTimeout.getValue(this, $$delegatedProperties[3])).intValue();
    }

    public final int getFirstLoadConnectAdTimeout() {
        return ((Number) firstLoadConnectAdTimeout.getValue(this, $$delegatedProperties[4])).intValue();
    }

    public final String getConnectCountryList() {
        return (String) connectCountryList.getValue(this, $$delegatedProperties[5]);
    }

    // Rethrows a checked exception (e.g. JSONException) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The declared RuntimeException return type lets callers write
        // throw sneakyThrow(t), so the compiler sees that branch end.
        throw (T) thrown;
    }
}

/*
 * Supplies the Gson instances used to read server lists and the custom adapters they rely on. Two
 * lazily built Gsons are held: a plain one and a configured one. The configured one's AllServers2
 * adapter parses with the plain one, then rewrites the result so each city entry holds one server
 * and premium entries carry the premium flag. The Boolean adapter maps loosely typed JSON flags to
 * true, false or null, and callers get the configured instance through Companion.getGson.
 */
package app.connection.servers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.CollectionsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;
import com.miderex.sdk.connection.model.ServersList;

import app.tunnel.util.DebugLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ServersGsonFactory {
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Built once, on the first getValue call, by ConfiguredGsonInitializer. That initializer reads
     * plainGson, so the plain instance is created during this first call.
     */
    public static final Lazy configuredGson = LazyKt.lazy(ConfiguredGsonInitializer.INSTANCE);
    public static final Lazy plainGson = LazyKt.lazy(PlainGsonInitializer.INSTANCE);

    // Splits every city into one entry per server
    public static final class AllServersDeserializer implements JsonDeserializer<AllServers2> {
        /**
         * Must be a Gson without this adapter registered; a Gson that had it would call
         * deserialize again on the same JSON and never return.
         */
        public final Gson gson;

        public AllServersDeserializer(Gson originalGson) {
            Intrinsics.checkParameterIsNotNull(originalGson, "originalGson");
            this.gson = originalGson;
        }

        @Override
        public AllServers2 deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            List<CityWithOneServerVo> normalCities;
            List<CityWithOneServerVo> premiumCities;
            List<CityWithOneServerVo> cityEntries;
            Intrinsics.checkParameterIsNotNull(jsonElement, "json");
            Intrinsics.checkParameterIsNotNull(type, "typeOfT");
            Intrinsics.checkParameterIsNotNull(jsonDeserializationContext, "context");
            // Re-serializes the element to text and parses it plainly through the type token,
            // which gives the raw lists before any splitting.
            AllServers2 allServers2 = (AllServers2) this.gson.fromJson(jsonElement.toString(), new AllServersTypeToken().getType());
            // fromJson can yield null, for example for the text null, and that case returns null
            // at the end.
            if (allServers2 != null) {
                List<CityWithOneServerVo> premiumServers = allServers2.getPremiumServers();
                if (premiumServers != null) {
                    // Premium cities are flagged in place first, so the copies built from them
                    // further down take isPremium true from their source city.
                    for (CityWithOneServerVo premiumCity : premiumServers) {
                        premiumCity.setPremium(true);
                    }
                }
                List<CityWithOneServerVo> normalServers = allServers2.getNormalServers();
                if (normalServers != null) {
                    // Flattened result holding one CityWithOneServerVo per server across all
                    // normal cities, in source order.
                    List normalList = new ArrayList();
                    for (CityWithOneServerVo cityWithOneServerVo : normalServers) {
                        List<ServersList.Server> servers = cityWithOneServerVo.getServers();
                        if (servers != null) {
                            // Capacity is the server count because servers is a List; the default
                            // of 10 applies only to iterables without a size.
                            List perServer = new ArrayList(CollectionsKt.collectionSizeOrDefault(servers, 10));
                            for (ServersList.Server server : servers) {
                                int cityId = cityWithOneServerVo.getCityId();
                                List listOf = CollectionsKt.listOf(new ServersList.Server[]{server});
                                String cityName = cityWithOneServerVo.getCityName();
                                String nation = cityWithOneServerVo.getNation();
                                String abbreviation = cityWithOneServerVo.getAbbreviation();
                                List<String> speedTestFilePaths = cityWithOneServerVo.getSpeedTestFilePaths();
                                // Each copy keeps every city field and takes a one-element server
                                // list, so a city with three servers becomes three entries with
                                // the same cityId.
                                CityWithOneServerVo singleServerCity = new CityWithOneServerVo(cityId, listOf, cityName, nation, abbreviation, speedTestFilePaths, cityWithOneServerVo.isPremium());
                                perServer.add(singleServerCity);
                            }
                            cityEntries = (List) perServer;
                        } else {
                            // A city whose server list is null contributes nothing and disappears
                            // from the result; an empty list has the same effect.
                            cityEntries = CollectionsKt.emptyList();
                        }
                        CollectionsKt.addAll((Collection) normalList, (Iterable) cityEntries);
                    }
                    normalCities = (List) normalList;
                } else {
                    // A missing normal list stays null rather than becoming empty.
                    normalCities = null;
                }
                // Reads the premium list again; its cities already carry the flag set above, and
                // each copy inherits it.
                List<CityWithOneServerVo> premiumServersToSplit = allServers2.getPremiumServers();
                if (premiumServersToSplit != null) {
                    List premiumList = new ArrayList();
                    for (CityWithOneServerVo premiumCity : premiumServersToSplit) {
                        List<ServersList.Server> premiumCityServers = premiumCity.getServers();
                        if (premiumCityServers != null) {
                            List perServer = new ArrayList(CollectionsKt.collectionSizeOrDefault(premiumCityServers, 10));
                            for (ServersList.Server server : premiumCityServers) {
                                perServer.add(new CityWithOneServerVo(premiumCity.getCityId(), CollectionsKt.listOf(new ServersList.Server[]{server}), premiumCity.getCityName(), premiumCity.getNation(), premiumCity.getAbbreviation(), premiumCity.getSpeedTestFilePaths(), premiumCity.isPremium()));
                            }
                            cityEntries = (List) perServer;
                        } else {
                            cityEntries = CollectionsKt.emptyList();
                        }
                        CollectionsKt.addAll((Collection) premiumList, (Iterable) cityEntries);
                    }
                    premiumCities = (List) premiumList;
                } else {
                    premiumCities = null;
                }
                // Code, port and mcc pass through unchanged; only the two city lists are replaced
                // by their split forms.
                AllServers2 splitServers = new AllServers2(allServers2.getCode(), allServers2.getPort(), normalCities, premiumCities, allServers2.getMcc());
                DebugLog.logMessage("gson", new AllServersLog(splitServers));
                return splitServers;
            }
            return null;
        }
    }

    // Accepts "true"/"false" as well as 1/0
    public static final class BooleanDeserializer implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            Intrinsics.checkParameterIsNotNull(jsonElement, "json");
            Intrinsics.checkParameterIsNotNull(type, "typeOfT");
            Intrinsics.checkParameterIsNotNull(jsonDeserializationContext, "context");
            String text = null;
            try {
                // If getAsString throws, text stays null and only the numeric checks below can
                // decide.
                text = jsonElement.getAsString();
            } catch (Exception unused) {
            }
            // Matching is exact and case-sensitive. "TRUE" or "False" therefore fall through to
            // the numeric checks, fail to parse and end up null.
            if (Intrinsics.areEqual(text, "false")) {
                return false;
            }
            if (Intrinsics.areEqual(text, "true")) {
                return true;
            }
            Integer num = null;
            try {
                // A string primitive such as "1" also parses here. The number 1.5 is truncated to
                // 1, while the string "1.5" fails and leaves num null.
                num = Integer.valueOf(jsonElement.getAsInt());
            } catch (Exception unused) {
            }
            // 0 gives false, 1 gives true, and any other value or failed parse gives null; both 2
            // and "yes" return null.
            if (num == null || num.intValue() != 0) {
                if (num == null || num.intValue() != 1) {
                    return null;
                }
                return true;
            }
            return false;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Static helper that ConfiguredGsonInitializer uses to reach the plain instance.
         */
        public static final Gson gsonOf(Companion companion) {
            return companion.getPlainGson();
        }

        /**
         * Public entry point that returns the configured Gson, the one with both adapters
         * registered.
         */
        public final Gson getGson() {
            Gson gson = getConfiguredGson();
            Intrinsics.checkExpressionValueIsNotNull(gson, "gson");
            return gson;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Gson getConfiguredGson() {
            return (Gson) ServersGsonFactory.configuredGson.getValue();
        }

        public final Gson getPlainGson() {
            return (Gson) ServersGsonFactory.plainGson.getValue();
        }
    }
}

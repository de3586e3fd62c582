/*
 * Carries the HashMap<String, Any?> generic type that Gson needs to serialize maps.
 */
package app.analysis

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<HashMap<String, Any?>>()

// Stand-in for Tauri's JSObject, which no registry here serves: a JSONObject whose puts chain.
package app.tauri.plugin

import org.json.JSONObject

/**
 * Chains only String and Int puts, unlike Tauri's JSObject, which also chains booleans, longs and
 * other values.
 */
class JSObject : JSONObject() {
    fun put(key: String, value: String?): JSObject = apply { super.put(key, value) }

    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
}

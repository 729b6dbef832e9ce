// Stand-in for Tauri's Invoke, which no registry here serves: one command call, built from its raw
// JSON args, that hands its outcome ("resolve" or "reject", with a payload) to the host's callback.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.function.BiConsumer

class Invoke(private val args: String, private val onSettled: BiConsumer<String, JSObject>) {
    fun <T> parseArgs(type: Class<T>): T = mapper.readValue(args, type)

    fun resolve(data: JSObject = JSObject()) = onSettled.accept("resolve", data)

    fun reject(message: String?, code: String, exception: Exception?) =
        onSettled.accept("reject", JSObject().put("message", message).put("code", code))

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }
}

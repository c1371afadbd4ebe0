/*
 * Runs one API call and turns every failure into an ApiException whose message can be shown as is:
 * the server's own "message" for HTTP errors, or a Spanish fallback. Cancellation is rethrown.
 */
package pe.ixdetec.core.data.api

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.HttpException

suspend fun <T> apiCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: ApiException) {
    Result.failure(e)
} catch (e: HttpException) {
    Result.failure(e.toApiException())
} catch (e: IOException) {
    Result.failure(ApiException("No pudimos conectar con el servidor. Revisa tu conexión."))
} catch (e: Exception) {
    Result.failure(ApiException("Ocurrió un error inesperado."))
}

/** Lee `{"message": "...", "code": "..."}` del cuerpo de error. */
private fun HttpException.toApiException(): ApiException {
    val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
    val obj = body?.let { runCatching { ApiClient.json.parseToJsonElement(it).jsonObject }.getOrNull() }
    val message = (obj?.get("message") as? JsonPrimitive)?.contentOrNull
    val code = (obj?.get("code") as? JsonPrimitive)?.contentOrNull
    return ApiException(message?.takeIf { it.isNotBlank() } ?: "Ocurrió un error inesperado.", code)
}

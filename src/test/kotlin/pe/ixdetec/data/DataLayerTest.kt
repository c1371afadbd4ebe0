/*
 * Tests the data layer through the container's api, client and session objects against a running
 * server: sign-in, the session-expired signal, mapping of server errors, apiCall's fallbacks for
 * other failures, polyline decoding and SessionStore persistence. apiCall wraps each call in a
 * Result whose failure is an ApiException, so tests unwrap it with getOrThrow or exceptionOrNull.
 */
package pe.ixdetec.data

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import pe.ixdetec.AppTest
import pe.ixdetec.core.data.api.ApiException
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.LoginBody
import pe.ixdetec.core.data.model.RegisterBody
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.util.decodePolyline
import pe.ixdetec.actorApi
import pe.ixdetec.newAccount
import retrofit2.HttpException
import retrofit2.Response

/** Issues 4 and 2: the data layer through AppContainer's own objects against the stand-in. */
class DataLayerTest : AppTest() {

    @Test fun signsInReadsMeAndReportsRevokedToken() = runBlocking<Unit> {
        val actor = newAccount("Rosa Quispe")
        val auth = apiCall { container.api.login(LoginBody(actor.user.email!!, "clave1234", "passenger", "test")) }.getOrThrow()
        container.session.save(auth.token)
        assertEquals("Rosa Quispe", apiCall { container.api.me() }.getOrThrow().name)

        // Started undispatched, so it is already collecting sessionExpired when the failing call
        // emits.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { container.client.sessionExpired.first() }
        actorApi(auth.token).logout() // the same session, signed out elsewhere
        // The token was revoked by a logout elsewhere, so the 401 must map to the expiry message
        // and emit sessionExpired.
        val e = apiCall { container.api.me() }.exceptionOrNull() as ApiException
        assertEquals("Sesión expirada.", e.message)
        withTimeout(5_000) { expired.await() }

        // Without a token a 401 is not an expired session.
        container.session.clear()
        // With no token saved, the 401 still fails the call but must emit nothing within 500 ms;
        // the waiting collector is cancelled so that runBlocking can return.
        val again = async(start = CoroutineStart.UNDISPATCHED) { container.client.sessionExpired.first() }
        assertTrue(apiCall { container.api.me() }.isFailure)
        assertNull(withTimeoutOrNull(500) { again.await() })
        again.cancel()
    }

    /**
     * A duplicate email must keep both the server's message and its code.
     */
    @Test fun serverErrorKeepsMessageAndCode() = runBlocking<Unit> {
        val actor = newAccount()
        val e = apiCall {
            container.api.register(RegisterBody("Otra", actor.user.email!!, "912345678", "clave1234", true, "passenger", "test"))
        }.exceptionOrNull() as ApiException
        assertEquals("Ese correo ya está registrado.", e.message)
        assertEquals("email_taken", e.code)
    }

    /** apiCall's fallbacks when the server gives no message, the network fails or anything else throws. */
    @Test fun apiCallFallbacks() = runBlocking<Unit> {
        // The cast fails the test if a failure is not an ApiException.
        fun failure(r: Result<*>) = r.exceptionOrNull() as ApiException
        // A non-JSON error body gives the generic message and no code.
        val bare = failure(apiCall { throw HttpException(Response.error<Unit>(502, "<html>".toResponseBody())) })
        assertEquals("Ocurrió un error inesperado." to null, bare.message to bare.code)
        // A blank server message falls back to the generic text, but the code is kept.
        val blank = failure(apiCall { throw HttpException(Response.error<Unit>(500, """{"message":" ","code":"x"}""".toResponseBody())) })
        assertEquals("Ocurrió un error inesperado." to "x", blank.message to blank.code)
        assertEquals("No pudimos conectar con el servidor. Revisa tu conexión.", failure(apiCall { throw IOException() }).message)
        assertEquals("Ocurrió un error inesperado.", failure(apiCall { error("boom") }).message)
        val own = ApiException("Propio", "own")
        // An ApiException passes through as the same instance and is not wrapped.
        assertTrue(failure(apiCall { throw own }) === own)
        // Cancellation must be rethrown, not turned into a failed Result, so coroutine
        // cancellation still works through apiCall.
        try {
            apiCall { throw CancellationException("stop") }
            fail("cancellation swallowed")
        } catch (_: CancellationException) {
        }
    }

    @Test fun decodesPolyline() {
        val points = decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@").map { it.latitude to it.longitude }
        // Pairs compare with exact Double equality, so the decoded values must equal these
        // literals and not merely be close to them.
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453), points)
        assertTrue(decodePolyline("").isEmpty())
    }

    /** Issue 2: the session store saves and loads a token and mode. */
    @Test fun sessionStoreKeepsTokenAndMode() = runBlocking<Unit> {
        container.session.save("tok-123")
        container.session.saveMode(SessionStore.MODE_ADMIN)
        // A new store has no cached token until load() reads the one the container's store
        // persisted.
        val fresh = SessionStore(app)
        assertNull(fresh.currentToken())
        assertEquals("tok-123", fresh.load())
        assertEquals("tok-123", fresh.currentToken())
        assertEquals("admin", fresh.loadMode())
        assertTrue(fresh.isAdmin())
        // A mode written through one instance is seen through the other, so both read the same
        // storage.
        fresh.saveMode(SessionStore.MODE_DRIVER)
        assertFalse(container.session.isAdmin())
        // After clear, both instances find no token, and the mode falls back to "passenger".
        fresh.clear()
        assertNull(container.session.load())
        assertEquals("passenger", container.session.loadMode())
    }
}

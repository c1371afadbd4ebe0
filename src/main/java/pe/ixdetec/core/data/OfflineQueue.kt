package pe.ixdetec.core.data

import kotlin.coroutines.cancellation.CancellationException

/**
 * Cola de acciones pendientes (p. ej. envíos hechos sin conexión). [drainAll] las ejecuta en orden
 * y vacía la cola; una acción que falla se descarta.
 */
class OfflineQueue {
    private val pending = ArrayDeque<suspend () -> Unit>()

    fun enqueue(action: suspend () -> Unit) = synchronized(pending) { pending.addLast(action) }

    suspend fun drainAll() {
        while (true) {
            val next = synchronized(pending) { pending.removeFirstOrNull() } ?: return
            try {
                next()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Se descarta.
            }
        }
    }
}

/*
 * Immutable snapshot of a chat screen: the messages, the unsent draft, the sending flag and the
 * last error text.
 */
package pe.ixdetec.core.ui.chat

import pe.ixdetec.core.data.model.MessageDto

data class ChatState(
    val messages: List<MessageDto> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String? = null,
)

/*
 * Sends the deletion body to the API and returns its response as is, catching no errors.
 */
package pe.ixdetec.core.ui.account

import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.DeleteAccountBody
import pe.ixdetec.core.data.model.MessageResponse

private suspend fun requestAccountDeletion(api: RumboApi, body: DeleteAccountBody): MessageResponse = api.deleteAccount(body)

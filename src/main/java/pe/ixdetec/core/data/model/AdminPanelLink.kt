package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Ruta de acceso al panel web de administración, relativa a la raíz del sitio. */
@Serializable
data class AdminPanelLink(val path: String)

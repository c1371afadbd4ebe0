/*
 * Declares the one DataStore that every SessionStore reads and writes.
 */
package pe.ixdetec.core.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields a single instance per process for this file name.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "rumbo_session")

package com.ixrolix.atvremote.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's single Preferences DataStore, where [RemoteRepository] keeps devices and settings. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "atv_remote")

/*
 * A ListModel runs its load, optionally after a command, in viewModelScope and publishes the
 * result as ListState through LiveData. ListScreen observes that state, starts the first refresh
 * and draws from its Loading value. screenModel keeps one model per class and key, and
 * currentClient supplies the server client that load uses.
 */
package com.pelrafen.an4.ui.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.api.common.Client
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** The items of a list screen and how their last load (or command) went. */
data class ListState<T>(val items: List<T> = emptyList(), val loading: Loading = Loading.Idle)

/** The model of a list screen: load gives its items; act runs a command, then loads them again. */
open class ListModel<T>(private val load: suspend () -> List<T>) : ViewModelBase<ListState<T>>() {

    /**
     * The empty message means a successful refresh shows no text under the toolbar.
     */
    fun refresh() = act { "" }

    /** The text the command gives is shown under the toolbar; a command that throws shows its error. */
    fun act(command: suspend () -> String) {
        viewModelScope.launch {
            // Old items are kept through Progress and Error, so rows stay visible under the
            // progress bar during a reload.
            val items = state.value?.items.orEmpty()
            _state.value = ListState(items, Loading.Progress())
            _state.value = try {
                val message = command()
                // An empty load gives Empty and drops the message: a command that returns text,
                // followed by a load with no items, shows only the empty tip.
                load().let { ListState(it, if (it.isEmpty()) Loading.Empty else Loading.Success(message)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e)
                ListState(items, Loading.Error(e))
            }
        }
    }
}

/** The client of the current server. */
suspend fun currentClient(): Client = App.component.clientProvider.last.first()

/** The model that make gives, one for each key. */
@Composable
inline fun <reified M : ViewModel> screenModel(key: String, crossinline make: () -> M): M = viewModel(
    key = M::class.java.name + key,
    factory = object : ViewModelProvider.Factory {
        // The key carries the class name, so two model classes given the same key do not collide.
        // make runs only when no model is stored under that key, so later make lambdas are
        // ignored.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = make() as T
    },
)

/** A back arrow that leaves the screen. */
@Composable
fun BackIcon() = MenuItem(iconz.ArrowBack) { App.backstack?.pop() }

/** A list screen: a toolbar with a refresh, then the wait, the error with a retry, the empty tip or the rows. */
@Composable
fun <T> ListScreen(
    title: String,
    model: ListModel<T>,
    emptyIcon: ImageVector,
    emptyText: String,
    navigationIcon: @Composable () -> Unit = {},
    row: @Composable (T) -> Unit,
) {
    // Before the LiveData emits, the default Idle state with no items draws an empty list.
    val state by model.state.observeAsState(ListState())
    // Keyed on the model, so the first load runs when the screen enters composition or the model
    // changes, not on every recomposition.
    LaunchedEffect(model) { model.refresh() }
    Column(Modifier.fillMaxSize()) {
        Toolbar(title, navigationIcon = navigationIcon, actions = { MenuItem(iconz.Refresh) { model.refresh() } })
        when (val loading = state.loading) {
            is Loading.Progress -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is Loading.Success -> if (loading.message.isNotEmpty()) {
                Text(loading.message, Modifier.padding(horizontal = Margin.M), style = MaterialTheme.typography.bodySmall)
            }
            else -> Unit
        }
        Box(Modifier.fillMaxSize()) {
            // Error and Empty replace the rows; Idle, Progress and Success all draw the items.
            when (val loading = state.loading) {
                is Loading.Error -> EmptyView(iconz.ErrorOutline, text = loading.message.ifEmpty { stringResource(R.string.error) }, scope = this) {
                    // Retry is a plain refresh, with no command.
                    TextButton(onClick = { model.refresh() }) { Text(stringResource(R.string.retry)) }
                }
                is Loading.Empty -> EmptyView(emptyIcon, text = emptyText, scope = this)
                else -> LazyColumn(Modifier.fillMaxSize()) { items(state.items) { row(it) } }
            }
        }
    }
}

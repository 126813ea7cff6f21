/*
 * Suspendable action that deletes the item through the API, clears the confirm-delete flag, closes
 * the editor and refreshes state.
 */
package net.lorvoro.ui

import androidx.compose.runtime.MutableState
import net.lorvoro.Item

internal class EditorDialogDeleteLambda(
    private val state: NookState,
    private val old: Item,
    private val confirmDeleteState: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        state.api.delete(old.id)
        setConfirmDelete(confirmDeleteState, false)
        state.editor = false
        state.refresh()
    }
}

/*
 * Suspendable action that flips the item's archived flag through the API, then closes the editor
 * and refreshes the shared state.
 */
package net.lorvoro.ui

import net.lorvoro.Item

internal class EditorDialogArchiveLambda(
    private val state: NookState,
    private val old: Item
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        state.api.update(
            old.id,
            old.draft().copy(archived = !old.archived)
        )
        state.editor = false
        state.refresh()
    }
}

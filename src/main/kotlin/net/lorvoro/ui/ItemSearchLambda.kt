/*
 * Suspendable action that only delegates to the state's search.
 */
package net.lorvoro.ui

internal class ItemSearchLambda(private val state: NookState) : suspend () -> Unit {
    override suspend operator fun invoke() {
        state.search()
    }
}

/*
 * A suspend callable that returns the board filter and notice paired, unchanged.
 */
package com.example.ui.state

class UiStateCombiner {
    suspend operator fun invoke(filter: BoardFilterState, notice: String): Pair<BoardFilterState, String> {
        return Pair(filter, notice)
    }
}

/*
 * Satisfies the required dispose result when an effect has nothing to release.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable */
internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

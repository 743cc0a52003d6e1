/*
 * Serves as the cleanup result of a Compose DisposableEffect. It releases the SpeechRecognizer
 * held in shared mutable state when the effect leaves composition or restarts.
 */
package com.example.ui.screens;

import android.speech.SpeechRecognizer;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class SpeechRecognizerDisposer implements DisposableEffectResult {
    /**
     * Holds the recognizer to release, where null means there is nothing to destroy.
     */
    final MutableState<SpeechRecognizer> speechRecognizerState;

    public SpeechRecognizerDisposer(MutableState<SpeechRecognizer> speechRecognizerState) {
        this.speechRecognizerState = speechRecognizerState;
    }

    @Override
    public void dispose() {
        // destroy is skipped when no recognizer is held, and any exception it throws is swallowed.
        try {
            SpeechRecognizer speechRecognizer = this.speechRecognizerState.getValue();
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
        } catch (Exception ignored) {
            // release failures are ignored; the reference is cleared below either way
        }
        this.speechRecognizerState.setValue(null);
    }
}

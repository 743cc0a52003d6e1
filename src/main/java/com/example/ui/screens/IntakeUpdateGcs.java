/*
 * Turns IncidentViewModel.updateIntakeGcs into a (String) -> Unit value bound to a single view
 * model. Every call passes its string straight through.
 */
package com.example.ui.screens;

import com.example.ui.state.IncidentViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/* Bound reference to IncidentViewModel::updateIntakeGcs. */
final class IntakeUpdateGcs extends FunctionReferenceImpl implements Function1 {
    IntakeUpdateGcs(Object boundReceiver) {
        // Arity 1 matches the single String parameter named in the signature string.
        super(1, boundReceiver, IncidentViewModel.class, "updateIntakeGcs", "updateIntakeGcs(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object value) {
        invoke((String) value);
        return Unit.INSTANCE;
    }

    public final void invoke(String value) {
        ((IncidentViewModel) this.receiver).updateIntakeGcs(value);
    }
}

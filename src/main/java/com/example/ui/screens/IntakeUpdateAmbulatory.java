/*
 * Exposes IncidentViewModel.updateIntakeAmbulatory as a (Boolean) -> Unit function bound to one
 * view model, and forwards each flag to it.
 */
package com.example.ui.screens;

import com.example.ui.state.IncidentViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/* Bound reference to IncidentViewModel::updateIntakeAmbulatory. */
final class IntakeUpdateAmbulatory extends FunctionReferenceImpl implements Function1 {
    IntakeUpdateAmbulatory(Object boundReceiver) {
        super(1, boundReceiver, IncidentViewModel.class, "updateIntakeAmbulatory", "updateIntakeAmbulatory(Z)V", 0);
    }

    @Override
    public Object invoke(Object value) {
        // Unboxing makes a null argument throw NullPointerException, and a non-Boolean argument
        // throws ClassCastException.
        invoke(((Boolean) value).booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean ambulatory) {
        ((IncidentViewModel) this.receiver).updateIntakeAmbulatory(ambulatory);
    }
}

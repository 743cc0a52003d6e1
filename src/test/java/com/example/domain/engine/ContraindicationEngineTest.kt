/*
 * Tests ContraindicationEngine.evaluate, which turns a patient's allergies, medications, injuries
 * and vitals into an ordered list of ClinicalAlert. The order is allergies, then anticoagulant and
 * bleeding rules, then vital-sign drug cautions, then TXA and succinylcholine cautions. The
 * `alerts` builder fixes the other vitals and changes only the inputs under test.
 */
package com.example.domain.engine

import com.example.domain.engine.AlertSeverity.CRITICAL
import com.example.domain.engine.AlertSeverity.WARNING
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import org.junit.Assert.assertEquals
import org.junit.Test

class ContraindicationEngineTest {
    /**
     * The default sbp of 120 and rr of 16 trigger no vital-sign caution, so only the passed lists
     * produce alerts.
     */
    private fun alerts(
        allergies: List<String> = emptyList(), meds: List<String> = emptyList(),
        injuries: List<Injury> = emptyList(), sbp: Int = 120, rr: Int = 16,
    ) = ContraindicationEngine.evaluate(
        Patient("p", "A-01", "Alpha", 40, 70.0, false, Vitals(90, sbp, 80, 98, rr, 15), injuries,
            allergies, meds, "", Triage.DELAYED, Transport.AWAITING, 0, emptyList())
    )
    private fun titles(a: List<ClinicalAlert>) = a.map { it.title }

    /**
     * Matching ignores case and finds the class name inside the entry. Each entry yields only its
     * first matching class, so "penicillin, latex" gives one penicillin alert. Blank entries are
     * skipped, and an unknown entry becomes a trimmed WARNING "Reported Allergy". Blank allergies
     * and meds yield no alerts at all.
     */
    @Test fun eachAllergyEntryYieldsOneAlertOfItsFirstMatchingClass() {
        val a = alerts(allergies = listOf("Penicillin V", "AMOXICILLIN", "codeine", "Opioids", "latex gloves",
            "sulfa drugs", "  ", " Peanuts ", "penicillin, latex"))
        assertEquals(listOf(CRITICAL, CRITICAL, CRITICAL, CRITICAL, WARNING, WARNING, WARNING, CRITICAL),
            a.map { it.severity })
        assertEquals(listOf("Penicillin / Amoxicillin Allergy", "Penicillin / Amoxicillin Allergy",
            "Morphine / Opioid Allergy", "Morphine / Opioid Allergy", "Latex Allergy", "Sulfa Allergy",
            "Reported Allergy: Peanuts", "Penicillin / Amoxicillin Allergy"), titles(a))
        assertEquals(emptyList<ClinicalAlert>(), alerts(allergies = listOf(""), meds = listOf(" ")))
    }

    /**
     * Anticoagulants give a CRITICAL alert followed by the NSAID warning. An antiplatelet or a
     * HEMORRHAGE injury gives only the NSAID warning.
     */
    @Test fun bleedingRiskRulesForAnticoagulantsAntiplateletsAndHemorrhage() {
        for (drug in listOf(" Warfarin 5mg", "APIXABAN", "rivaroxaban")) {
            val a = alerts(meds = listOf(drug))
            assertEquals(listOf("Anticoagulated Patient", "Avoid Ibuprofen / NSAIDs"), titles(a))
            assertEquals(CRITICAL, a[0].severity)
        }
        assertEquals(listOf("Avoid Ibuprofen / NSAIDs"), titles(alerts(meds = listOf("clopidogrel"))))
        assertEquals(listOf("Avoid Ibuprofen / NSAIDs"), titles(alerts(injuries = listOf(Injury.HEMORRHAGE))))
    }

    /**
     * sbp 85 with rr 8 gives only the hypotension alert, so that alert displaces the respiratory
     * one. sbp 90 is not hypotensive, rr 11 is respiratory but 12 is not, and ketamine caution
     * starts above sbp 180.
     */
    @Test fun vitalSignDrugCautions() {
        assertEquals(listOf("Morphine Contraindication (Hypotension)"), titles(alerts(sbp = 85, rr = 8)))
        assertEquals(listOf("Morphine Contraindication (Respiratory)"), titles(alerts(sbp = 90, rr = 11)))
        assertEquals(listOf("Morphine Contraindication (Respiratory)", "Ketamine Caution (Hypertension)"),
            titles(alerts(sbp = 190, rr = 10)))
        assertEquals(emptyList<String>(), titles(alerts(sbp = 180, rr = 12)))
    }

    /**
     * The alert order holds even when each group fires, and "estrogen patch" alone is enough to
     * trigger the TXA caution.
     */
    @Test fun txaAndSuccinylcholineCautionsKeepCheckOrderAfterAllergies() {
        val a = alerts(allergies = listOf("latex"), meds = listOf("Oral Contraceptive"),
            injuries = listOf(Injury.BURNS), sbp = 85)
        assertEquals(listOf("Latex Allergy", "Morphine Contraindication (Hypotension)", "TXA Thrombosis Caution",
            "Avoid Succinylcholine (Burns)"), titles(a))
        assertEquals(listOf("TXA Thrombosis Caution"), titles(alerts(meds = listOf("estrogen patch"))))
    }
}

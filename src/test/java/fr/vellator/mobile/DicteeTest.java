/*
 * Robolectric tests of DicteePlugin: commencer starts a recognition session, the recognizer's
 * callbacks become events collected by the attendre poll, and arreter and annuler end the session,
 * with prechauffer and reglage also covered. Each test starts MainActivity through start, drives
 * the latest ShadowSpeechRecognizer by hand and reads answers through Harness. The main looper is
 * idled or advanced so that posted work and the plugin's timers run. Events are compared as
 * type:detail strings, and every event's session id is checked.
 */
package fr.vellator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class DicteeTest {
    /**
     * Both fields are set again by each start, so a test that calls start twice works on the
     * second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** MainActivity with the plugin loaded; a recognition service as a device has, RECORD_AUDIO as given. */
    private void start(boolean engine, boolean micro) {
        controller = Harness.launch(null);
        activity = controller.get();
        // Registers a service for RecognitionService.SERVICE_INTERFACE so that a lookup for that
        // interface finds an engine; without one, commencer answers moteur_absent.
        if (engine) {
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = "com.example.reco";
            service.serviceInfo.name = "com.example.reco.Service";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        }
        Harness.micro(activity, micro);
        Harness.load(activity, "dictee", new DicteePlugin(activity), null);
    }

    /**
     * Fetched at each use rather than stored, so it is always the recognizer created last.
     */
    private static ShadowSpeechRecognizer reco() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * A results bundle whose single candidate is texte, the form both onResults and
     * onPartialResults receive.
     */
    private static Bundle texte(String texte) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texte)));
        return results;
    }

    private static Invoke run(String command, String args) {
        return Harness.run("dictee", command, args);
    }

    /** The events that attendre gives once the recognizer's callbacks have run. */
    private static List<String> events(long session) {
        // Idling first runs what the callbacks posted, so attendre finds the events already queued
        // and answers at once.
        Harness.idle();
        return events(run("attendre", "{}"), session);
    }

    /** The events that an attendre answered, as "type:detail" strings. */
    private static List<String> events(Invoke attendre, long session) {
        JSONArray list = Harness.answer(attendre).optJSONArray("evenements");
        List<String> events = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSObject ev = (JSObject) list.opt(i);
            assertEquals(session, ev.optLong("session"));
            String type = ev.optString("type");
            // The detail is code for erreur, rms for niveau and texte otherwise; events lacking
            // that key, such as pret and fin, give an empty string, as in pret:.
            events.add(type + ":" + ev.optString(type.equals("erreur") ? "code" : type.equals("niveau") ? "rms" : "texte"));
        }
        return events;
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how the
     * plugin's timers are reached.
     */
    private static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void dictationStreamsUtterancesUntilStopped() {
        start(true, true);
        assertTrue(Harness.answer(run("commencer", "{\"session\": 7, \"langue\": \"en-GB\"}")).optBoolean("ok"));
        // The recognizer intent carries the requested language and asks for the free-form model,
        // partial results, offline recognition and a single result.
        Intent intent = reco().getLastRecognizerIntent();
        assertEquals("en-GB", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        // Two ready callbacks and a blank partial give one pret and no partial for the blank text,
        // so repeats and blank text are dropped.
        reco().triggerOnReadyForSpeech(new Bundle());
        reco().triggerOnReadyForSpeech(new Bundle());
        reco().triggerOnPartialResults(texte("bon"));
        reco().triggerOnPartialResults(texte(" "));
        reco().triggerOnResults(texte("bonjour"));
        assertEquals(List.of("pret:", "partiel:bon", "final:bonjour"), events(7));

        // With the queue empty, attendre is held open and answered when the next event arrives.
        Invoke waiting = run("attendre", "{}");
        assertNull("waits for the next event", Harness.answer(waiting));
        reco().triggerOnResults(texte("encore"));
        Harness.idle();
        assertEquals(List.of("final:encore"), events(waiting, 7));

        // arreter answers at once while recognition keeps running, so the result still under way
        // can come in.
        assertEquals("{}", Harness.answer(run("arreter", "{\"session\": 7}")).toString());
        later(40);
        // A result that arrives after the stop is delivered as final and followed by fin.
        reco().triggerOnResults(texte("fin"));
        assertEquals(List.of("final:fin", "fin:"), events(7));
        // Results after fin are dropped, so attendre stays unanswered.
        reco().triggerOnResults(texte("apres"));
        Harness.idle();
        assertNull("nothing after fin", Harness.answer(run("attendre", "{}")));

        // Destroying the activity destroys the recognizer too.
        controller.pause().stop().destroy();
        assertTrue("released with the activity", reco().isDestroyed());
    }

    @Test
    public void permissionAndEngineDecideTheStart() {
        // With no engine registered, both commencer and prechauffer answer moteur_absent.
        start(false, true);
        assertEquals("moteur_absent", Harness.answer(run("commencer", "{\"session\": 3}")).optString("code"));
        assertEquals("moteur_absent", Harness.answer(run("prechauffer", "{}")).optString("code"));

        // A fresh activity with an engine but no microphone grant.
        start(true, false);
        Invoke refused = run("commencer", "{\"session\": 1}");
        // commencer stays unanswered until the permission request is answered; a denial then gives
        // micro_refuse.
        assertNull(Harness.answer(refused));
        Harness.answerPermission(activity, false);
        assertEquals("micro_refuse", Harness.answer(refused).optString("code"));

        // The grant is still missing, so the next commencer waits again; granting it makes
        // commencer answer ok.
        Invoke granted = run("commencer", "{\"session\": 2}");
        Harness.answerPermission(activity, true);
        assertTrue(Harness.answer(granted).optBoolean("ok"));
        // prechauffer with an engine present answers without a code.
        assertFalse(Harness.answer(run("prechauffer", "{\"langue\": \"de-DE\"}")).has("code"));
    }

    @Test
    public void recognizerErrorsEndTheSessionWithTheirCode() {
        start(true, true);
        // Each recognizer error next to the code it must map to: the network errors to hors_ligne,
        // AUDIO to micro_occupe, and so on.
        int[][] errors = {
            {SpeechRecognizer.ERROR_NETWORK}, {SpeechRecognizer.ERROR_NETWORK_TIMEOUT},
            {SpeechRecognizer.ERROR_SERVER_DISCONNECTED}, {SpeechRecognizer.ERROR_AUDIO},
            {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS}, {SpeechRecognizer.ERROR_TOO_MANY_REQUESTS},
            {SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED}, {SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE},
            {SpeechRecognizer.ERROR_SERVER},
        };
        String[] codes = {"hors_ligne", "hors_ligne", "hors_ligne", "micro_occupe", "micro_refuse", "quota",
            "langue_absente", "langue_absente", "echec"};
        for (int i = 0; i < codes.length; i++) {
            run("commencer", "{\"session\": " + i + "}");
            // NO_MATCH and SPEECH_TIMEOUT produce no event, and the session stays open, since the
            // later error is still reported.
            reco().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            reco().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            reco().triggerOnError(errors[i][0]);
            // The same error sent twice shows once, because the first one ends the session.
            reco().triggerOnError(errors[i][0]);
            assertEquals(List.of("erreur:" + codes[i]), events(i));
        }

        run("commencer", "{\"session\": 20}");
        // RECOGNIZER_BUSY arrives three times, 120 ms apart; each is retried and none produces an
        // event.
        for (int retry = 0; retry < 3; retry++) {
            reco().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            later(120);
        }
        Invoke waiting = run("attendre", "{}");
        assertNull("three retries end nothing", Harness.answer(waiting));
        // A CLIENT error after the retries ends the session with micro_occupe.
        reco().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        Harness.idle();
        assertEquals(List.of("erreur:micro_occupe"), events(waiting, 20));
    }

    @Test
    public void levelIsScaledAndThrottled() {
        start(true, true);
        run("commencer", "{\"session\": 1}");
        later(100);
        // Two levels at the same instant give only one event; after 70 ms each new level passes.
        // The expected values stay between 0 and 1, as 30 gives 1.0 and -8 gives 0.0.
        reco().triggerOnRmsChanged(4f);
        reco().triggerOnRmsChanged(9f);
        later(70);
        reco().triggerOnRmsChanged(30f);
        later(70);
        reco().triggerOnRmsChanged(-8f);
        assertEquals(List.of("niveau:0.5", "niveau:1.0", "niveau:0.0"), events(1));
    }

    @Test
    public void attendreTimesOutAndIsReplaced() {
        start(true, true);
        // A second attendre replaces the first, which is answered at once with no events.
        Invoke first = run("attendre", "{}");
        Invoke second = run("attendre", "{}");
        assertEquals(0, Harness.answer(first).optJSONArray("evenements").length());
        // The second is held for 1500 ms: it is unanswered at 1499 and answered empty at 1500.
        later(1499);
        assertNull(Harness.answer(second));
        later(1);
        assertEquals(0, Harness.answer(second).optJSONArray("evenements").length());
    }

    @Test
    public void stopAndCancelOnlyActOnTheRunningSession() {
        start(true, true);
        run("commencer", "{\"session\": 5}");
        reco().triggerOnPartialResults(texte("a"));
        // A stop for session 4 while session 5 runs answers {} and changes nothing.
        assertEquals("{}", Harness.answer(run("arreter", "{\"session\": 4}")).toString());
        reco().triggerOnResults(texte("b"));
        assertEquals("a stale stop changes nothing", List.of("partiel:a", "final:b"), events(5));

        // Stopping twice is accepted; with no final result coming, the session ends with fin 3000
        // ms after the stops.
        run("arreter", "{\"session\": 5}");
        run("arreter", "{\"session\": 5}");
        later(2999);
        Invoke waiting = run("attendre", "{}");
        assertNull(Harness.answer(waiting));
        later(1);
        assertEquals("ended by the 3 s gate", List.of("fin:"), events(waiting, 5));

        run("commencer", "{\"session\": 6}");
        reco().triggerOnPartialResults(texte("c"));
        // After annuler, the later result and error give no events, and no fin is sent either.
        assertEquals("{}", Harness.answer(run("annuler", "{\"session\": 6}")).toString());
        reco().triggerOnResults(texte("d"));
        reco().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        waiting = run("attendre", "{}");
        // 1500 ms lets the held attendre time out with an empty list.
        later(1500);
        assertEquals(List.of(), events(waiting, 6));

        run("commencer", "{\"session\": 8}");
        Intent listening = reco().getLastRecognizerIntent();
        // After BUSY a retry would listen again once 120 ms pass; cancelling first keeps the last
        // recognizer intent the same.
        reco().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        run("annuler", "{\"session\": 8}");
        later(120);
        assertSame("a cancelled session does not listen again", listening, reco().getLastRecognizerIntent());
    }

    @Test
    public void reglageOpensTheSettingsPage() {
        start(true, true);
        // micro opens this app's details page as a new task, langue opens the voice input
        // settings, and any other value opens nothing and answers ouvert false.
        assertTrue(Harness.answer(run("reglage", "{\"quoi\": \"micro\"}")).optBoolean("ouvert"));
        Intent micro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, micro.getAction());
        assertEquals("package:fr.vellator.mobile", micro.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, micro.getFlags());
        assertTrue(Harness.answer(run("reglage", "{\"quoi\": \"langue\"}")).optBoolean("ouvert"));
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(Harness.answer(run("reglage", "{\"quoi\": \"autre\"}")).optBoolean("ouvert", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, starting an activity fails unless something resolves it: micro
        // now answers false, and langue falls back to the general settings page once that page
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(Harness.answer(run("reglage", "{\"quoi\": \"micro\"}")).optBoolean("ouvert", true));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        assertTrue(Harness.answer(run("reglage", "{\"quoi\": \"langue\"}")).optBoolean("ouvert"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

package fr.vellator.mobile

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.webkit.WebView
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Dictée continue du mobile — pont natif vers `android.speech.SpeechRecognizer`.
 *
 * Modèle : la dictée est un FLUX d'énoncés. On redémarre le reconnaisseur à chaque résultat
 * final, ce qui garde une session ouverte jusqu'à `arreter()` ou `annuler()`. Détection de fin
 * par LA MACHINE (1,5 s de silence configuré), jamais par calage sur une fin de phrase.
 *
 * Vocabulaire des événements poussés au JS :
 *   { session, type: 'partiel',  texte }            — hypothèse en cours
 *   { session, type: 'final',    texte, latence }   — énoncé stabilisé (fin de parole → texte, ms)
 *   { session, type: 'erreur',   code }             — arrêt (micro_refuse, hors_ligne, …)
 *   { session, type: 'niveau',   rms }              — 0..1
 *   { session, type: 'pret',     latence }          — appel → reconnaisseur à l'écoute (ms)
 *   { session, type: 'fin',      ms }               — arrêt → fin (ms), absent si inconnu
 *
 * Les événements sont FILÉS et le JS vient les reprendre par un pont long-polling
 * (`attendre()`).
 */
@TauriPlugin(
    permissions = [
        Permission(alias = "micro", strings = [Manifest.permission.RECORD_AUDIO]),
    ],
)
class DicteePlugin(private val activity: Activity) : Plugin(activity) {

    companion object {
        private const val TAG = "KameDictee"
    }

    /** Le reconnaisseur et tout son état sont entre les mains du thread principal. */
    private val principal = Handler(Looper.getMainLooper())

    private var reco: SpeechRecognizer? = null

    /** Une session de dictée est en cours. */
    var actif = false

    /** `arreter()` a été appelé : on finira seul à la fin du dernier résultat. */
    private var arret = false

    private var session = 0L
    private var langue = "fr-FR"

    /** Horodatages SystemClock.elapsedRealtime(), en ms. */
    private var tAppel = 0L
    private var tNiveau = 0L
    private var tArret = 0L
    private var pretDit = false
    private var essais = 0

    // --- file d'événements + long-polling ------------------------------------------

    private val file = ArrayDeque<JSObject>()
    private var attente: Invoke? = null

    /** Met l'événement en file et le livre au pont en attente, s'il y en a un. */
    private fun emettre(type: String, remplir: JSObject.() -> Unit = {}) {
        val ev = JSObject().apply {
            put("session", session)
            put("type", type)
            remplir()
        }
        // All access to the queue and the waiting reader goes through this lock.
        synchronized(file) {
            file.add(ev)
            livrer()
        }
    }

    private fun livrer() {
        // With no waiting reader, events stay queued until the next attendre().
        val enAttente = attente ?: return
        if (file.isEmpty()) return
        // Cleared before resolving, so this invoke is resolved only once. Callers must hold the
        // lock on file.
        attente = null
        val evenements = JSArray()
        while (file.isNotEmpty()) evenements.put(file.removeFirst())
        enAttente.resolve(JSObject().apply { put("evenements", evenements) })
    }

    @Command
    fun attendre(attente: Invoke) {
        synchronized(file) {
            // Un seul pont de lecture loge à la fois : une reprise écrase la précédente.
            this.attente?.resolve(JSObject().apply { put("evenements", JSArray()) })
            this.attente = attente
            livrer()
        }
        // Porte coupe-circuit : sans événement, l'invoke se résout de lui-même au bout de 1,5 s.
        principal.postDelayed({
            synchronized(file) {
                // Identity check: the timer resolves the invoke only if this same invoke is still
                // waiting. If it was already delivered or replaced, the timer does nothing, so no
                // invoke is resolved twice.
                if (this.attente === attente) {
                    this.attente = null
                    attente.resolve(JSObject().apply { put("evenements", JSArray()) })
                }
            }
        }, 1500)
    }

    // --- micro ---------------------------------------------------------------------

    @Command
    fun commencer(invoke: Invoke) {
        // Relevé AVANT la permission : la mesure « appel → écoute » inclut la boîte système.
        tAppel = maintenant()
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            requestPermissionForAlias("micro", invoke, "apresPermission")
            return
        }
        lancer(invoke)
    }

    @PermissionCallback
    fun apresPermission(invoke: Invoke) {
        // On refusal the invoke resolves with a code, and no session starts.
        if (getPermissionState("micro") == PermissionState.GRANTED) lancer(invoke)
        else invoke.resolve(JSObject().apply { put("code", "micro_refuse") })
    }

    /** Prépare le reconnaisseur à l'avance pour la langue donnée. */
    @Command
    fun prechauffer(invoke: Invoke) {
        val args = invoke.parseArgs(DicteeLangueArgs::class.java)
        // The language is changed on the main thread, like all recognizer state.
        principal.post {
            langue = args.langue
            val code = preparer()
            invoke.resolve(JSObject().apply { put("code", code) })
        }
    }

    private fun lancer(invoke: Invoke) {
        val args = invoke.parseArgs(DicteeSessionArgs::class.java)
        principal.post {
            // Une session encore en cours est annulée sans rien émettre.
            if (actif) reco?.cancel()
            // Cleared after the cancel, so the reader never sees events from the previous session.
            synchronized(file) { file.clear() } // les événements de la session d'avant n'ont plus lieu d'être
            langue = args.langue
            session = args.session
            val code = preparer()
            if (code != null) {
                invoke.resolve(JSObject().apply { put("code", code) })
                return@post
            }
            // State is set before ecouter(), because a failing start calls finirEnErreur(), which
            // acts only while actif is true.
            actif = true
            arret = false
            pretDit = false
            essais = 0
            ecouter()
            invoke.resolve(JSObject().apply { put("ok", true) })
        }
    }

    private fun preparer(): String? {
        // Availability is checked on every call, even when a recognizer already exists.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) return "moteur_absent"
        // The recognizer is created once and reused. The listener is attached only at creation.
        if (reco == null) {
            try {
                reco = SpeechRecognizer.createSpeechRecognizer(activity).apply {
                    setRecognitionListener(ecouteur)
                }
            } catch (e: Exception) {
                Log.w(TAG, "reconnaisseur impossible : ${e.message}")
                return "moteur_absent"
            }
        }
        return null
    }

    fun ecouter() {
        try {
            reco?.startListening(intention())
        } catch (e: Exception) {
            Log.w(TAG, "startListening : ${e.message}")
            finirEnErreur("echec")
        }
    }

    /**
     * Only one hypothesis is requested, and premierTexte() reads the first entry.
     */
    private fun intention(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, langue)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, langue)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
        // Silence de fin d'énoncé : 1,5 s (1,2 s pour une fin possible).
        .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L)

    /**
     * Yields an empty string when results are null or the list is empty. Callers skip empty text.
     */
    private fun premierTexte(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.trim().orEmpty()

    /** SystemClock de la fin de parole (onEndOfSpeech) ; 0 si la machine ne l'a pas signalée. */
    private var tFinParole = 0L

    /** La machine a quitté l'écoute après un arrêt demandé. */
    private fun finir() {
        // Returns early once the session is inactive, so at most one "fin" or "erreur" is emitted
        // per session.
        if (!actif) return
        actif = false
        arret = false
        // tArret is set only by arreter(). Without it, ms is -1 and "fin" carries no ms field.
        val ms = if (tArret > 0) maintenant() - tArret else -1L
        tArret = 0
        emettre("fin") { if (ms >= 0) put("ms", ms) }
    }

    private fun finirEnErreur(code: String) {
        if (!actif) return
        actif = false
        arret = false
        emettre("erreur") { put("code", code) }
    }

    // --- commandes -----------------------------------------------------------------

    @Command
    fun arreter(invoke: Invoke) {
        val session = invoke.parseArgs(DicteeSessionArgs::class.java).session
        principal.post {
            // Ignores a stale session id or a repeated stop. The invoke is resolved in every case.
            if (session == this.session && actif && !arret) {
                arret = true
                tArret = maintenant()
                reco?.stopListening()
                // Porte coupe-circuit : sans résultat sous 3 s, on finit de force.
                principal.postDelayed({
                    // Does nothing if the session already ended, was cancelled, or was replaced by
                    // a newer one.
                    if (this.session == session && actif && arret) {
                        reco?.cancel()
                        finir()
                    }
                }, 3000)
            }
            invoke.resolve()
        }
    }

    /** Coupe la session aussitôt, sans émettre de fin, et vide la file. */
    @Command
    fun annuler(invoke: Invoke) {
        val session = invoke.parseArgs(DicteeSessionArgs::class.java).session
        principal.post {
            if (session == this.session) {
                // actif goes false before cancel(), so every listener callback that follows
                // returns at once and emits nothing.
                actif = false
                arret = false
                reco?.cancel()
                // Unread events of the cancelled session are dropped too.
                synchronized(file) { file.clear() }
            }
            invoke.resolve()
        }
    }

    /**
     * Ouvre la page Android où se règle ce dont dépend la dictée : la permission du micro
     * (« micro ») ou la saisie vocale (« langue »).
     */
    @Command
    fun reglage(invoke: Invoke) {
        val args = invoke.parseArgs(DicteeReglageArgs::class.java)
        val cible = when (args.quoi) {
            "micro" -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}"),
            )
            // Réglages de la saisie vocale.
            "langue" -> Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            else -> null
        }
        val resultat = JSObject()
        try {
            // An unknown value of quoi opens nothing and reports ouvert = false. NEW_TASK is added
            // to every intent started here.
            if (cible != null) activity.startActivity(cible.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            resultat.put("ouvert", cible != null)
        } catch (_: ActivityNotFoundException) {
            // Page introuvable : on replie vers les réglages généraux.
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                resultat.put("ouvert", true)
            } catch (_: Exception) {
                resultat.put("ouvert", false)
            }
        }
        invoke.resolve(resultat)
    }

    override fun load(webView: WebView) {
        super.load(webView)
        // Crée le reconnaisseur dès le chargement.
        principal.post { preparer() }
    }

    /** Le reconnaisseur tient un lien au service : il est libéré avec l'activité. */
    override fun onDestroy() {
        reco?.destroy()
        reco = null
    }

    // --- rappel du reconnaisseur ---------------------------------------------------

    private val ecouteur = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (!actif) return
            // A successful start restores the full retry budget.
            essais = 0
            // Première écoute de la session : on mesure appel → écoute.
            if (!pretDit) {
                pretDit = true
                val appelVersEcoute = maintenant() - tAppel
                Log.i(TAG, "appel → écoute ${appelVersEcoute} ms")
                emettre("pret") { put("latence", appelVersEcoute) }
            }
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() {
            tFinParole = maintenant()
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        /** La machine a fini UN énoncé : on écoute aussitôt le suivant, sauf arrêt demandé. */
        override fun onResults(results: Bundle?) {
            if (!actif) return
            val texte = premierTexte(results)
            if (texte.isNotEmpty()) {
                // Latency is 0 when onEndOfSpeech was not signalled for this utterance.
                val finParole = if (tFinParole > 0) maintenant() - tFinParole else 0L
                Log.i(TAG, "fin de parole → texte ${finParole} ms")
                emettre("final") { put("texte", texte); put("latence", finParole) }
            }
            // Reset so the next utterance never measures from an old end of speech.
            tFinParole = 0
            // Each final result either restarts listening, which keeps the utterance stream going,
            // or ends the session after a stop.
            if (arret) finir() else ecouter()
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (!actif) return
            val texte = premierTexte(partialResults)
            if (texte.isNotEmpty()) emettre("partiel") { put("texte", texte) }
        }

        override fun onError(error: Int) {
            if (!actif) return
            // Once a stop is requested, any error ends the session with "fin" rather than
            // "erreur".
            if (arret) { finir(); return }
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> ecouter() // silence : on continue

                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> finirEnErreur("hors_ligne")

                SpeechRecognizer.ERROR_AUDIO -> finirEnErreur("micro_occupe")

                SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // Reconnaisseur occupé : on réessaie un nombre borné de fois.
                    if (essais++ < 3) {
                        reco?.cancel()
                        // Only if this session is still running when the retry comes.
                        val courante = session
                        principal.postDelayed({ if (session == courante && actif) ecouter() }, 120)
                    } else finirEnErreur("micro_occupe")
                }

                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> finirEnErreur("micro_refuse")
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> finirEnErreur("quota")
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> finirEnErreur("langue_absente")
                else -> {
                    Log.w(TAG, "erreur du reconnaisseur $error")
                    finirEnErreur("echec")
                }
            }
        }

        // Niveau ramené à 0..1, au plus une valeur toutes les 70 ms.
        override fun onRmsChanged(rmsdB: Float) {
            if (!actif) return
            val maintenant = maintenant()
            // Throttle: at most one level event every 70 ms, which is about 14 per second.
            if (maintenant - tNiveau < 70) return
            tNiveau = maintenant
            // Maps the level in dB linearly onto 0..1: -2 dB gives 0, 10 dB gives 1, and 4 dB
            // gives (4 + 2) / 12 = 0.5. Values outside that range are clamped.
            val rms = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            emettre("niveau") { put("rms", rms) }
        }
    }

    private fun maintenant() = SystemClock.elapsedRealtime()
}

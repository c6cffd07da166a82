/*
 * Captures the global audio output with an Android Visualizer and turns each FFT capture into a
 * frame of mean bass power, mean power over all bins and a timestamp. Queued frames reach the
 * front end through attendre. commencer checks the micro permission, prompting when asked to, and
 * posts work to the main thread through handler; demarrer and liberer build and tear down the
 * Visualizer. The capture callback and attendre both update rafales and pendingInvoke while
 * holding the rafales lock, and livrer drains the whole queue into the pending call.
 */
package fr.vellator.mobile;

import android.Manifest;
import android.app.Activity;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlin.collections.ArrayDeque;

// Expose les basses et le niveau global du spectre de la sortie audio sous forme
// de trames que le front consomme en long-polling (attendre).
// Au plus un appel attendre reste en attente à la fois.
@TauriPlugin(
    permissions = @Permission(
        strings = { Manifest.permission.RECORD_AUDIO },
        alias = "micro"
    )
)
public final class RythmePlugin extends Plugin {
    // Bound to the main looper, so every PluginTask posted by the commands runs on the main thread
    // in post order.
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Current capture or null; demarrer sets it only after configuration succeeds, and liberer
    // clears it.
    public Visualizer visualizer;
    public Invoke pendingInvoke;
    public final ArrayDeque<JSObject> rafales = new ArrayDeque<>();
    public final Visualizer.OnDataCaptureListener ecouteur = new Visualizer.OnDataCaptureListener() {
        @Override
        public final void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            if (fft != null) {
                int length = fft.length;
                if (length >= 4) {
                    // samplingRate est en milliHertz : nombre de bins sous la fréquence de coupure des basses
                    int binsBasses = (int) (BASSE_FIN_HZ / (samplingRate / 1000.0 / length));
                    int moitie = length / 2;
                    // Pair 0 holds the DC and Nyquist terms in Visualizer's format and is skipped,
                    // leaving moitie - 1 bins, 511 for 1024 bytes.
                    int nbBins = moitie - 1;
                    if (1 > nbBins) {
                        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + nbBins
                                + " is less than minimum 1.");
                    }
                    // The clamp keeps the bass average from dividing by zero or reaching past the
                    // half spectrum; 3 from the example stays 3.
                    if (binsBasses < 1) {
                        binsBasses = 1;
                    } else if (binsBasses > nbBins) {
                        binsBasses = nbBins;
                    }
                    double sommeBasses = 0.0;
                    double sommeTotale = 0.0;
                    // fft[2k] et fft[2k + 1] : parties réelle et imaginaire du bin k
                    for (int k = 1; k < moitie; k++) {
                        int index = k * 2;
                        // Bytes are signed, so each part lands in [-1, 1) and each bin power in
                        // [0, 2].
                        double reel = fft[index] / 128.0;
                        double imag = fft[index + 1] / 128.0;
                        double puissance = imag * imag + reel * reel;
                        sommeTotale += puissance;
                        if (k <= binsBasses) {
                            sommeBasses += puissance;
                        }
                    }
                    JSObject trame = new JSObject();
                    trame.put("basses", sommeBasses / binsBasses);
                    trame.put("niveau", sommeTotale / nbBins);
                    trame.put("ms", SystemClock.elapsedRealtime());
                    synchronized (rafales) {
                        rafales.addLast(trame);
                        // Once the limit is passed, the oldest frames are dropped first while no
                        // attendre call drains the queue.
                        while (rafales.size() > FRAMES_MAX) {
                            rafales.removeFirst();
                        }
                        // Still under the lock, which livrer requires because it takes none
                        // itself.
                        livrer();
                    }
                }
            }
        }

        @Override
        public final void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        }
    };
    private static final int FRAMES_MAX = 120;
    private static final int BASSE_FIN_HZ = 150;
    private static final long ATTENTE_BLOQUAGE_MS = 300L;

    public RythmePlugin(Activity activity) {
        super(activity);
    }

    // Resolves the call with an object whose code field names the outcome, such as permission or
    // refuse below.
    public static void repondreCode(Invoke invoke, String code) {
        JSObject object = new JSObject();
        object.put("code", code);
        invoke.resolve(object);
    }

    @Command
    public final void commencer(Invoke invoke) {
        // Without the micro permission the call either goes to the system prompt, with
        // apresPermission later receiving this same invoke, or is answered at once with code
        // permission.
        RythmeArgs args = invoke.parseArgs(RythmeArgs.class);
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            if (args.getDemander()) {
                requestPermissionForAlias("micro", invoke, "apresPermission");
                return;
            }
            repondreCode(invoke, "permission");
            return;
        }
        handler.post(new PluginTask(this, invoke, 3));
    }

    @PermissionCallback
    public final void apresPermission(Invoke invoke) {
        if (getPermissionState("micro") == PermissionState.GRANTED) {
            handler.post(new PluginTask(this, invoke, 2));
            return;
        }
        repondreCode(invoke, "refuse");
    }

    // Arrête et libère la capture en cours. Errors from an already released one are ignored.
    public final void liberer() {
        Visualizer precedent = this.visualizer;
        if (precedent != null) {
            try {
                precedent.setEnabled(false);
                precedent.release();
            } catch (Exception e) {
                // déjà libéré : ignoré
            }
        }
        this.visualizer = null;
    }

    // Renvoie null si la capture a démarré, sinon un code d'erreur.
    public final String demarrer() {
        // The previous Visualizer is released first so a restart never leaves two captures
        // running.
        liberer();
        try {
            // session 0 : mixage de sortie global
            Visualizer nouveau = new Visualizer(0);
            // Kept disabled while size and listener are set, since a Visualizer rejects
            // setCaptureSize while enabled.
            nouveau.setEnabled(false);
            // Index 1 is the largest supported size; capping it at 1024 bytes keeps each frame at
            // most 511 bins.
            int tailleMax = Visualizer.getCaptureSizeRange()[1];
            nouveau.setCaptureSize(tailleMax > 1024 ? 1024 : tailleMax);
            nouveau.setDataCaptureListener(this.ecouteur, Visualizer.getMaxCaptureRate(), false, true);
            nouveau.setEnabled(true);
            this.visualizer = nouveau;
            return null;
        } catch (Exception e) {
            Log.w("KameRythme", "Visualizer indisponible : " + e.getMessage());
            return "indisponible";
        }
    }

    @Command
    public final void attendre(Invoke invoke) {
        synchronized (this.rafales) {
            Invoke precedent = this.pendingInvoke;
            if (precedent != null) {
                // l'appel précédent est libéré avec une liste vide
                JSObject object = new JSObject();
                object.put("trames", new JSArray());
                precedent.resolve(object);
            }
            // The new call replaces the old one, and livrer answers it at once if frames are
            // already queued.
            this.pendingInvoke = invoke;
            livrer();
        }
        // Posted outside the lock 300 ms later with this invoke, even if livrer has already
        // answered it.
        handler.postDelayed(new PluginTask(this, invoke, 1), ATTENTE_BLOQUAGE_MS);
    }

    public final void livrer() {
        Invoke invoke = this.pendingInvoke;
        if (invoke != null) {
            ArrayDeque<JSObject> file = this.rafales;
            // With no frames the call stays pending, so livrer never answers with an empty list.
            if (!file.isEmpty()) {
                this.pendingInvoke = null;
                JSArray array = new JSArray();
                while (!file.isEmpty()) {
                    array.put(file.removeFirst());
                }
                JSObject object = new JSObject();
                object.put("trames", array);
                invoke.resolve(object);
            }
        }
    }

    @Command
    public final void arreter(Invoke invoke) {
        handler.post(new PluginTask(this, invoke, 0));
    }

    public static final class Companion {
    }
}

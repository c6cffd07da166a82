/*
 * Checks the installateur plugin through the command path the page uses. installer must hand an
 * APK from the cache's maj folder to the package installer, open the unknown-sources setting when
 * this app may not install packages, and reject any other path. reseau answers libre true for an
 * active Wi-Fi network and false for mobile data or no network. Each test launches a fresh
 * MainActivity, loads the plugin without config and creates an empty maj/vellator.apk. It then
 * reads the answers, and the activities that were started, from Robolectric's shadows.
 */
package fr.vellator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.util.concurrent.CompletionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InstallateurTest {
    private MainActivity activity;

    /**
     * Sets the activity field, so every test calls it first; the APK is an empty file, which is
     * enough for the path checks since nothing installs it.
     */
    private File start() throws Exception {
        activity = Harness.launch(null).get();
        Harness.load(activity, "installateur", new InstallateurPlugin(activity), null);
        File apk = new File(activity.getCacheDir(), "maj/vellator.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        return apk;
    }

    private static Invoke installer(String chemin) {
        // A null chemin sends empty arguments, so the field stays unset instead of being null.
        return Harness.run("installateur", "installer", chemin == null ? "{}" : "{\"chemin\": \"" + chemin + "\"}");
    }

    private static String rejection(Invoke invoke) {
        // join throws CompletionException for a rejected invoke, and its cause holds the message
        // passed to reject; a resolved invoke gives null here.
        try {
            invoke.answer.join();
            return null;
        } catch (CompletionException e) {
            return e.getCause().getMessage();
        }
    }

    @Test
    public void anUpdateApkIsHandedToThePackageInstaller() throws Exception {
        File apk = start();
        // With installs allowed the answer is lancee and the install intent goes out at once.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("lancee", Harness.answer(installer(apk.getPath())).optString("etat"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI under the app's file provider, whose path matches the APK's place in the
        // cache, rather than a file: URI of the APK.
        assertEquals("content://fr.vellator.mobile.fileprovider/maj/vellator.apk", install.getDataString());
        // Exactly these two flags: a new task, and read access to the URI for the installer.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());

        // From now on startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, and the plugin must answer that with a rejection.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNotNull("an installer that can't start", rejection(installer(apk.getPath())));
    }

    @Test
    public void installsNeedTheRightAndAnApkOfTheUpdateFolder() throws Exception {
        File apk = start();
        // Without the right, the answer is autorisation and the system page for this app's
        // unknown-sources switch is opened.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("autorisation", Harness.answer(installer(apk.getPath())).optString("etat"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:fr.vellator.mobile", settings.getDataString());

        File cache = activity.getCacheDir();
        new File(cache, "maj/sous").mkdirs();
        // Each path breaks the rule one way: outside maj, in a subfolder of it, not an .apk, no
        // longer on disk, or a name that passes through maj but leaves it by .., which is the same
        // file as autre.apk. These reject even though installs are still not allowed, so a bad
        // path is refused rather than answered with autorisation.
        for (String path : new String[] {"autre.apk", "maj/sous/x.apk", "maj/notes.txt", "maj/absent.apk", "maj/../autre.apk"}) {
            new File(cache, path).createNewFile();
            if (path.equals("maj/absent.apk")) {
                // Created then deleted, so maj exists but the file does not.
                new File(cache, path).delete();
            }
            // The path is the assertion message, naming the case that failed.
            assertEquals(path, "APK hors du dossier de mise \u00e0 jour", rejection(installer(new File(cache, path).getPath())));
        }
        // Arguments without chemin fail with Kotlin's message for a lateinit property read before
        // it is set, passed on as the rejection.
        assertEquals("lateinit property chemin has not been initialized", rejection(installer(null)));
        // The settings intent was already taken above, so this shows that no rejected call started
        // anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reseauIsFreeOnlyOnAnActiveUnmeteredNetwork() throws Exception {
        start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network; newInstance takes the detailed state, type,
        // subtype, availability and state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Harness.answer(Harness.run("installateur", "reseau", "{}")).optBoolean("libre"));
        // The same network on mobile data, which is answered as not free.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Harness.answer(Harness.run("installateur", "reseau", "{}")).optBoolean("libre"));
        // No active network also counts as not free.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Harness.answer(Harness.run("installateur", "reseau", "{}")).optBoolean("libre"));
    }
}

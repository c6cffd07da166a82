/*
 * Main activity that installs the splash screen and edge-to-edge drawing before calling the base
 * onCreate, as the splash screen library requires, then routes window insets of the content view
 * to SystemBarsInsetsListener.
 */
package fr.vellator.mobile;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;

public final class MainActivity extends TauriActivity {
   public static final int DEFAULT_VALUE = 0;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      SplashScreen.installSplashScreen(this);
      EdgeToEdge.enable(this);
      super.onCreate(savedInstanceState);
      ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(android.R.id.content), new SystemBarsInsetsListener());
   }
}

package fr.vellator.mobile;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;

import unnamed.SelectorCallback;

public final class MainActivity extends TauriActivity {
   public static final int DEFAULT_VALUE = 0;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      SplashScreen.installSplashScreen(this);
      EdgeToEdge.enable(this);
      super.onCreate(savedInstanceState);
      View content = this.findViewById(android.R.id.content);
      SelectorCallback insetsListener = new SelectorCallback(12);
      ViewCompat.setOnApplyWindowInsetsListener(content, insetsListener);
   }
}

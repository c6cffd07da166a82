package fr.vellator.mobile;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import unnamed.BarStyle;
import unnamed.DarkModeDetector;
import unnamed.EdgeToEdgeHandler;
import unnamed.EdgeToEdgeHandler26;
import unnamed.EdgeToEdgeHandler28;
import unnamed.EdgeToEdgeHandler29;
import unnamed.EdgeToEdgeHandler30;
import unnamed.EdgeToEdgeHandlerBase;
import unnamed.InsetsHelper;
import unnamed.MultiPurposeAdapter;
import unnamed.ScrimColors;
import unnamed.SelectorCallback;
import unnamed.SplashScreenApi31Adapter;

public final class MainActivity extends TauriActivity {
   public static final int DEFAULT_VALUE = 0;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      int sdkInt = Build.VERSION.SDK_INT;
      (sdkInt >= 31 ? new SplashScreenApi31Adapter(this) : new MultiPurposeAdapter(23, this)).install();
      DarkModeDetector detector = DarkModeDetector.DEFAULT;
      BarStyle statusBarStyle = new BarStyle(0, 0, detector);
      BarStyle navigationBarStyle = new BarStyle(ScrimColors.LIGHT, ScrimColors.DARK, detector);
      View decorView = this.getWindow().getDecorView();
      boolean statusBarDarkMode = (Boolean) detector.detect(decorView.getResources());
      boolean navigationBarDarkMode = (Boolean) detector.detect(decorView.getResources());

      EdgeToEdgeHandler handler;
      if (sdkInt >= 30) {
         handler = new EdgeToEdgeHandler30();
      } else if (sdkInt >= 29) {
         handler = new EdgeToEdgeHandler29();
      } else if (sdkInt >= 28) {
         handler = new EdgeToEdgeHandler28();
      } else if (sdkInt >= 26) {
         handler = new EdgeToEdgeHandler26();
      } else {
         handler = new EdgeToEdgeHandlerBase();
      }

      Window window = this.getWindow();
      handler.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarDarkMode, navigationBarDarkMode);
      handler.applyCutoutMode(this.getWindow());
      super.onCreate(savedInstanceState);
      View content = this.findViewById(android.R.id.content);
      SelectorCallback insetsListener = new SelectorCallback(12);
      InsetsHelper.setOnApplyWindowInsetsListener(content, insetsListener);
   }
}

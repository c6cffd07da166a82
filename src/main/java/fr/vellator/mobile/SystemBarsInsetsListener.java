/*
 * Keeps the content clear of the status and navigation bars: each insets dispatch sets all four
 * paddings, and the insets are returned unconsumed so the view's children still receive them.
 */
package fr.vellator.mobile;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// The content view's insets listener: pads the view by the system bars' insets.
public final class SystemBarsInsetsListener implements OnApplyWindowInsetsListener {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}

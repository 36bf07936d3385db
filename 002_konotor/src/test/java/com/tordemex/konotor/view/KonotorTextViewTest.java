/*
 * Checks that a KonotorTextView built through the inflation constructor measures its text in the
 * bundled roboto_light font. The raw font resource is copied to a temp file so
 * Typeface.createFromFile can load it. The view's measured width is then compared with widths
 * measured in that font and in the default typeface, at the view's own text size.
 */
package com.tordemex.konotor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.tordemex.konotor.access.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Native graphics, so text is measured with the real font. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KonotorTextViewTest {

    private static final String TEXT = "Konotor shows this";

    @Test
    public void inflatedTextViewShowsItsTextInTheBundledFont() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The constructor a layout inflater calls.
        KonotorTextView view = new KonotorTextView(context, Robolectric.buildAttributeSet().build());
        view.setText(TEXT);

        File bundled = File.createTempFile("roboto_light", ".ttf");
        bundled.deleteOnExit();
        try (InputStream in = context.getResources().openRawResource(R.raw.roboto_light)) {
            Files.copy(in, bundled.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        float shown = view.getPaint().measureText(view.getText().toString());
        // The width matches the bundled font within 0.01 and differs from the default typeface,
        // which shows the font was applied to the view.
        assertEquals(widthIn(Typeface.createFromFile(bundled), view), shown, 0.01f);
        assertNotEquals(widthIn(Typeface.DEFAULT, view), shown, 0.01f);
    }

    private static float widthIn(Typeface typeface, KonotorTextView view) {
        Paint paint = new Paint();
        // Uses the view's text size so the typeface is the only thing that differs.
        paint.setTextSize(view.getTextSize());
        paint.setTypeface(typeface);
        return paint.measureText(TEXT);
    }
}

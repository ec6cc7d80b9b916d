/*
 * Resolves an attribute through the context's theme and reads either its colour data or the
 * drawable resource it names.
 */
package imaging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

/**
 * Resolves a theme attribute of the context's theme to a colour or a drawable.
 */
public final class PlaceholderProvider {

    private PlaceholderProvider() {
    }

    private static TypedValue resolve(@AttrRes int attr, Context context) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another resource yields
        // that resource's final value.
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    public static int placeholderColor(@AttrRes int attr, Context context) {
        return resolve(attr, context).data;
    }

    public static Drawable placeholder(@AttrRes int attr, Context context) {
        // The attribute must name a drawable resource; a literal colour leaves no resource id to
        // load.
        return ContextCompat.getDrawable(context, resolve(attr, context).resourceId);
    }
}

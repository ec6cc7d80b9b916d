/*
 * Wraps Glide so each album-art request uses one drawable as both the loading placeholder and the
 * error image. The private request builder makes that shared request, and each public loader then
 * adds a transition, options or a listener before calling into. showPlaceholder skips loading: it
 * cancels the view's request and sets the drawable directly.
 */
package imaging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * The app's one Glide wrapper: loads album art into an ImageView, with the placeholder shown
 * while loading and when the art is missing or can't be read.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void showPlaceholder(Context context, ImageView view, Drawable placeholder) {
        // Clearing first cancels any request still bound to this view, so an earlier load that
        // finishes late cannot replace the placeholder set next.
        Glide.with(context).clear(view);
        view.setImageDrawable(placeholder);
    }

    public static void loadImage(Context context, ImageView view, Uri uri, Drawable placeholder) {
        request(context, uri, placeholder).into(view);
    }

    public static void loadImageWithOptions(Context context, ImageView view, Uri uri,
                                            Drawable placeholder, DrawableTransitionOptions options) {
        request(context, uri, placeholder).transition(options).into(view);
    }

    /**
     * Tells whether the picture loaded: onSuccess when it shows, onFailure when the placeholder
     * stays.
     */
    public static void load(Context context, ImageView view, Uri uri, Drawable placeholder,
                            RequestOptions options, Runnable onSuccess, Runnable onFailure) {
        // Both listener methods return false, so Glide still puts the loaded drawable or the error
        // placeholder on the view itself; the callbacks only report which of the two happened.
        request(context, uri, placeholder).apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                onFailure.run();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                onSuccess.run();
                return false;
            }
        }).into(view);
    }

    private static RequestBuilder<Drawable> request(Context context, Uri uri, Drawable placeholder) {
        // Because the placeholder is also the error image, a failed load looks the same as a track
        // with no art.
        return Glide.with(context).load(uri).placeholder(placeholder).error(placeholder);
    }
}

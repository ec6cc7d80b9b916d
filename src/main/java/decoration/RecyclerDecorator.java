package decoration;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a divider between the rows of a media list.
 */
public final class RecyclerDecorator {

    private RecyclerDecorator() {
    }

    /**
     * Each call adds another decoration, so calling this twice on one list draws the dividers
     * twice.
     */
    public static void decorate(RecyclerView recyclerView, Context context) {
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }
}

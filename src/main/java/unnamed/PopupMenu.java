/*
 * Wraps ListPopupWindow as a modal menu of strings. setItems supplies the rows, show sizes the
 * popup to its widest row and opens it at the anchor, and item clicks and dismissal go to the
 * Listener. setItems must be called before show, because itemsWidth reads the adapter. The
 * optional mask view becomes visible on show and is hidden again in onDismiss, however the popup
 * closes.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * A list popup over the platform's ListPopupWindow. The mask view set by setAnchorView is shown
 * while the menu is up.
 */
public class PopupMenu implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    public interface Listener {
        void onItemSelected(int position);

        void onDismiss();
    }

    private final Context context;
    private final Listener listener;
    private final ListPopupWindow window;
    private ArrayAdapter<String> adapter;
    private View mask;

    public PopupMenu(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        window = new ListPopupWindow(context);
        // Modal, so the popup takes all touch and key input while it is shown.
        window.setModal(true);
        window.setOnItemClickListener(this);
        window.setOnDismissListener(this);
    }

    public void setItems(ArrayList<String> items) {
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
        window.setAdapter(adapter);
    }

    public void setAnchorView(View mask) {
        this.mask = mask;
    }

    public void show(View anchor) {
        if (mask != null) mask.setVisibility(View.VISIBLE);
        window.setAnchorView(anchor);
        window.setContentWidth(itemsWidth());
        window.show();
    }

    /** The widest item, so that every item shows in full whatever its anchor's width. */
    private int itemsWidth() {
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated without a parent and measured with no constraint, which gives
            // its natural width. Rows 120, 200 and 90 px wide give a content width of 200.
            View item = adapter.getView(i, null, null);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, item.getMeasuredWidth());
        }
        return width;
    }

    public void dismiss() {
        window.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup stays open after a click; closing it is left to the listener or to dismiss().
        listener.onItemSelected(position);
    }

    @Override
    public void onDismiss() {
        // Runs for dismiss() and for any close the window makes itself, so the mask is always
        // hidden again.
        if (mask != null) mask.setVisibility(View.GONE);
        listener.onDismiss();
    }
}

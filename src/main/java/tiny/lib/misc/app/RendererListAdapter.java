package tiny.lib.misc.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list adapter over items whose rows the renderer makes; viewTypeCount is how many kinds of
 * row it makes.
 */
public class RendererListAdapter<T> extends ArrayAdapter<T> {
    public interface Renderer<T> {
        View render(T item, View convertView, ViewGroup parent);
    }

    private final int viewTypeCount;
    private final Renderer<T> renderer;

    public RendererListAdapter(Context context, List<T> items, int viewTypeCount, Renderer<T> renderer) {
        super(context, 0, items);
        this.viewTypeCount = viewTypeCount;
        this.renderer = renderer;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return renderer.render(getItem(position), convertView, parent);
    }
}

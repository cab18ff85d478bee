/*
 * Base BaseAdapter that serves items from its own copy of a collection and leaves filling each row
 * view to subclasses through bindView.
 */
package device.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CollectionAdapter<E> extends BaseAdapter {
    public Context context;
    public ArrayList<E> items;
    public int layoutId;

    public abstract void bindView(int i, View view);

    public CollectionAdapter(Context context, Collection<E> dataset, int itemLayoutId) {
        this.context = context;
        // Copies the collection, so later changes to the passed collection are not shown; a null
        // collection throws here.
        this.items = new ArrayList<>(dataset);
        this.layoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public E getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the item moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates the row layout only when no recycled view is offered; bindView must then
        // overwrite every shown field, because a reused view still holds the previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.layoutId, parent, false);
        }
        bindView(position, convertView);
        return convertView;
    }
}

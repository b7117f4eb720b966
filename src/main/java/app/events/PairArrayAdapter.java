/*
 * ArrayAdapter whose mode chooses how rows are drawn and identified. Modes 0 to 2, set through the
 * list constructor, treat each item as an android.util.Pair and show its first value in the
 * android.R.id.text1 view. Mode 3, set by the array constructor, keeps the standard row view and
 * reports each position as a stable id.
 */
package app.events;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class PairArrayAdapter extends ArrayAdapter {
    public final int mode;

    public PairArrayAdapter(Context context, int resource, int textViewResourceId, List list, int mode) {
        super(context, resource, textViewResourceId, list);
        this.mode = mode;
    }

    @Override
    public long getItemId(int position) {
        switch (mode) {
            case 3:
                // The id is the position itself, so the third row has id 2; hasStableIds below
                // reports these ids as stable.
                return (long) position;
            default:
                return super.getItemId(position);
        }
    }

    public PairArrayAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
        mode = 3;
    }

    @Override
    public boolean hasStableIds() {
        switch (mode) {
            case 3:
                return true;
            default:
                return super.hasStableIds();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0:
                // Each item must be a Pair whose first value is a CharSequence, and the row layout
                // must contain text1; otherwise this fails at runtime.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText((CharSequence) ((Pair)  getItem(position)).first);
                return view;
            case 1:
                View view1 = super.getView(position, convertView, parent);
                ((TextView) view1.findViewById(android.R.id.text1)).setText((CharSequence) ((Pair)  getItem(position)).first);
                return view1;
            case 2:
                View view2 = super.getView(position, convertView, parent);
                ((TextView) view2.findViewById(android.R.id.text1)).setText((CharSequence) ((Pair)  getItem(position)).first);
                return view2;
        }
        // Mode 3 and any unknown mode reach this line and use the default rendering.
        return super.getView(position, convertView, parent);
    }
}

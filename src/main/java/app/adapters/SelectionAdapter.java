/*
 * Shows FilterItem entries as checkboxes in a BaseAdapter and reports changes through
 * SelectionListener. In single mode each change passes the item's name and checked state straight
 * on. In multi mode the adapter keeps up to two selected names in selectedValues, shared across
 * all rows, and reports them as one sorted, dash-joined string.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.models.FilterItem;

import com.dorteza.animex.android.gp2.R;

import java.util.ArrayList;
import java.util.Collections;

public class SelectionAdapter extends BaseAdapter {

    private ArrayList<FilterItem> items;
    private SelectionListener listener;
    private boolean multiSelect;
    /**
     * Holds the names chosen in multi mode; names are the keys, so two items with the same name
     * count once.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();

    public SelectionAdapter(ArrayList<FilterItem> items, SelectionListener callback){
        this.items = items;
        this.listener = callback;
    }

    public SelectionAdapter(ArrayList<FilterItem> items, boolean multiSelect, SelectionListener callback) {
        this.items = items;
        this.listener = callback;
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        view =  layoutInflater.inflate(R.layout.check_box, parent, false);
        CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkBox));
        FilterItem item = items.get(position);
        // A null item leaves the row with an unlabeled checkbox and no listener.
        if (item == null) return view;
        checkBox.setText(item.getName());
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // trigger the callback.
        checkBox.setChecked(item.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (multiSelect) {
                    // At most two values can be selected at once
                    if (isChecked) {
                        if (!selectedValues.contains(item.getName())) {
                            if (selectedValues.size() < 2) {
                                selectedValues.add(item.getName());
                                item.setSelected(true);
                            } else {
                                // Unchecking here re-enters this callback with isChecked false,
                                // which clears the item's flag and reports the list; this outer
                                // call then reports it again.
                                buttonView.setChecked(false);
                            }
                        } else {
                            buttonView.setChecked(false);
                        }
                    } else {
                        selectedValues.remove(item.getName());
                        item.setSelected(false);
                    }
                    // Example: choosing b and then a gives [a, b], printed as "[a, b]" and turned
                    // into "a-b"; spaces inside names are removed too. The flag is true while any
                    // name is selected.
                    Collections.sort(selectedValues);
                    listener.onSelectionChanged(selectedValues.toString()
                                .replace("[","")
                            .replace("]","")
                            .replace(",","-")
                            .replace(" ",""), !selectedValues.isEmpty());
                } else {
                    listener.onSelectionChanged(item.getName(), isChecked);
                }
            }
        });
        return view;
    }

    public interface SelectionListener {
        void onSelectionChanged(String value, boolean isChecked);
    }

}

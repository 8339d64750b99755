/*
 * Shows a list of Credential rows, each with two texts, an avatar and a checkbox, and keeps a list
 * of the credentials the user has ticked. The filter from getFilter matches the typed text against
 * each credential's user over originalItems. publishResults swaps the result into items, which
 * getCount and getView read. A tap on a row toggles its credential in selectedItems and redraws
 * the list, so each checkbox follows that list. The lock object guards the filter's and getCount's
 * use of items and originalItems.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.model.Credential;

import util.StringUtils;

import com.bellarel.manager.R;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra los contactos seleccionables
 *
 */

public class ContactAdapter extends ArrayAdapter implements Filterable {
    /**
     * Rows are drawn from this list; each filter result replaces it, so it can differ from the
     * list held by the superclass.
     */
    private ArrayList items;
    /**
     * Every search starts from this unfiltered list; the constructor sets it to the same list
     * object as items.
     */
    private ArrayList originalItems;
    private final Activity activity;
    /**
     * Credentials the user has ticked. They are matched with contains rather than by position, so
     * ticks survive filtering.
     */
    private ArrayList selectedItems;
    /**
     * Holder of the row bound last; one field shared by all getView calls, set again on each call
     * from a new holder or the row's tag.
     */
    private ContactHolder holder;
    /**
     * Monitor that guards reads of the list size in getCount and the list swaps in the filter.
     */
    private Object lock = new Object();

    private static class ContactHolder {
        TextView email;
        TextView name;
        ImageView avatar;
        CheckBox checkbox;
        LinearLayout row;
    }

    public ContactAdapter(Activity activity, ArrayList items) {
        super(activity, R.layout.row_contacto, items);
        this.activity = activity;
        this.items = items;
        this.originalItems = items;
        this.selectedItems = new ArrayList();
    }

    public ArrayList getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        synchronized (lock) {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Credential> filteredItems = new ArrayList<>();

                // Reached only if originalItems is null; copies the current rows so the search has
                // a base list.
                if (originalItems == null) {
                    originalItems = new ArrayList(items);
                }

                // A null or empty constraint returns the whole unfiltered list.
                if (constraint == null || constraint.length() == 0) {
                    synchronized (lock) {
                        results.count = originalItems.size();
                        results.values = originalItems;
                    }
                } else {
                    synchronized (lock) {
                        for (int i = 0; i < originalItems.size(); i++) {
                            // Both sides are trimmed, passed through StringUtils.normalize and
                            // lowercased before the contains test, so a constraint of " Ana " is
                            // compared as "ana".
                            if (StringUtils.normalize(((Credential)originalItems.get(i)).getUser().trim()).toLowerCase().contains(StringUtils.normalize(constraint.toString().trim()).toLowerCase())) {
                                filteredItems.add((Credential)originalItems.get(i));
                            }
                        }
                        results.count = filteredItems.size();
                        results.values = filteredItems;
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                synchronized (lock) {
                    // items is reset first. With a zero count it stays empty and the list is
                    // invalidated instead of refreshed.
                    items = new ArrayList();

                    if (results.count > 0) {
                        // Any match makes items the result list. For an empty query that list is
                        // originalItems itself.
                        items = (ArrayList<Credential>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        };
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            rowView = inflater.inflate(R.layout.row_contacto, parent, false);
            // A new row looks up its child views once and stores them as its tag, so recycled rows
            // skip findViewById.
            holder = new ContactHolder();

            holder.email = (TextView) rowView.findViewById(R.id.email);
            holder.name = (TextView) rowView.findViewById(R.id.nombre);
            holder.avatar = (ImageView) rowView.findViewById(R.id.avatar_jugador);
            holder.checkbox = (CheckBox) rowView.findViewById(R.id.checkbox_agregar_jugador);
            holder.row = (LinearLayout) rowView.findViewById(R.id.row_contacto);

            rowView.setTag(holder);
        } else {
            holder = (ContactHolder) rowView.getTag();
        }

        // The position indexes the filtered items, not originalItems.
        final Credential credential = (Credential) items.get(position);

        if (credential != null) {
            // The email view gets the getPassword text and the name view the getUser text.
            holder.email.setText(credential.getPassword());
            holder.name.setText(credential.getUser());

            if (StringUtils.isNotEmpty(credential.getToken())) {
                // The token is read as Base64 image bytes and decoded into the avatar bitmap.
                // Without a token the default player picture is set, so a recycled row drops its
                // old picture.
                byte [] imageBytes = Base64.decode(credential.getToken(),Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                holder.avatar.setImageBitmap(bitmap);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_fotojugador);
            }

            // The listener captures this row's credential and is replaced on each bind, so a
            // recycled row toggles the credential it now shows.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedItems.contains(credential)) {
                        selectedItems.remove(credential);
                    } else {
                        selectedItems.add(credential);
                    }

                    // The redraw makes getView set every checkbox from selectedItems again.
                    notifyDataSetChanged();
                }
            });

            // The checkbox is reset from selectedItems on every bind.
            holder.checkbox.setChecked(selectedItems.contains(credential));
        }

        return rowView;
    }
}

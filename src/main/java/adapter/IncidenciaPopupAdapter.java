/*
 * Lists Incidence items in a popup, each row with the item's full name, an editable value and plus
 * and minus buttons. Text typed in the field is written straight back into the Incidence at that
 * position, so getItems returns the list holding the user's values. Each button finds its row's
 * field through its tag and steps the number in it. That change fires the field's text watcher,
 * which updates the model as well.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import api.model.Incidence;

import util.StringUtils;

import com.bellarel.manager.R;

import java.util.ArrayList;

/**
 * Adaptador (Adapter) que muestra las incidencias en el modal o popup
 *
 */

public class IncidenciaPopupAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList items;
    /**
     * This field and the view fields below hold the row built last; each getView call overwrites
     * them.
     */
    private View row;
    private TextView nameText;
    private EditText valueField;
    private FrameLayout plusButton;
    private FrameLayout minusButton;

    public IncidenciaPopupAdapter(Activity activity, ArrayList items) {
        super(activity, R.layout.row_incidencia_popup, items);
        this.activity = activity;
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated for every position and convertView is ignored, so each row gets
        // its own text watcher and buttons.
        row = inflater.inflate(R.layout.row_incidencia_popup, null, true);

        Incidence incidence = (Incidence) items.get(position);

        if (incidence != null) {
            nameText = (TextView) row.findViewById(R.id.nombre_incidencia);
            plusButton = (FrameLayout) row.findViewById(R.id.bt_sumar);
            minusButton = (FrameLayout) row.findViewById(R.id.bt_restar);
            valueField = (EditText) row.findViewById(R.id.valor_incidencia);

            nameText.setText(incidence.getFullName());
            // The value is turned into text by concatenation with an empty string.
            valueField.setText(""+incidence.getValue());

            // Both buttons carry their row's field as their tag, so the click handlers edit that
            // row's field and not whichever row the shared fields point to.
            plusButton.setTag(valueField);
            minusButton.setTag(valueField);

            valueField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The watcher writes back to the position captured by this getView call. Empty
                    // text stores an empty string; any other text is stored as typed.
                    if (StringUtils.isNotEmpty(editable + "")) {
                        ((Incidence) items.get(position)).setValue(editable + "");
                    } else {
                        ((Incidence) items.get(position)).setValue("");
                    }
                }
            });

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText text = (EditText) view.getTag();

                    if (StringUtils.isNotEmpty(text.getText().toString())) {
                        // Non-empty text is parsed and raised by one, so "4" becomes "5"; text
                        // that is not a number makes parseInt throw. An empty field becomes "0".
                        int i = Integer.parseInt(text.getText().toString());
                        text.setText(""+(i+1));
                    } else {
                        text.setText("0");
                    }
                }
            });

            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText text = (EditText) view.getTag();

                    if (StringUtils.isNotEmpty(text.getText().toString())) {
                        Integer i = Integer.parseInt(text.getText().toString());

                        // Values above zero drop by one, so "1" becomes "0". At zero or below the
                        // field is cleared, and an empty field stays empty.
                        if (i.intValue() > 0) {
                            text.setText(i.intValue()-1 + "");
                        } else {
                            text.setText("");
                        }
                    } else {
                        text.setText("");
                    }
                }
            });
        }

        return row;
    }
}

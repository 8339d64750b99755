/*
 * Lists editable names, one EditText per row, and keeps what the user types in a parallel array so
 * resolveNames can return the final names after editing. Rows are recycled through
 * AsistenteHolder, and each holder stores the position it currently shows. The text watcher added
 * when a row is inflated writes into editados at that stored position. Tapping a row's edit area
 * focuses its field, selects the text and asks for the soft keyboard.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellarel.manager.R;

import util.StringUtils;

public class AsistenteAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Original names; editados has the same length, and index i in one matches index i in the
     * other.
     */
    private String [] names;
    /**
     * Edited text per position, null until that row's field changes; getView shows it instead of
     * the original whenever it is non-empty.
     */
    private String [] editados;

    public AsistenteAdapter(Activity activity, String [] names) {
        this.names = names;
        this.editados = new String [names.length];
        this.activity =activity;
    }

    /**
     * Método que rellena los nombres editados vacíos con los nombres originales
     * @return array con los nombres
     */
    public String[] resolveNames(){
        // Fills in place, so the returned array is editados itself; e.g. names {"A","B"} with
        // editados {null,"Bea"} gives {"A","Bea"}, and the adapter keeps sharing that array
        // afterwards.
        for (int i=0; i < names.length; i++){
            if(!StringUtils.isNotEmpty(editados[i])){
                editados [i] = names[i];
            }
        }
        return editados;
    }
    @Override
    public int getCount() {
        if (names == null || names.length == 0)
            return 0;
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final AsistenteHolder finalHolder;
        if(view == null){
            finalHolder = new AsistenteHolder();
            view = activity.getLayoutInflater().inflate(R.layout.row_nombre_division_asistente, null);
            finalHolder.nombre = (EditText) view.findViewById(R.id.nombre);
            finalHolder.editar = (LinearLayout) view.findViewById(R.id.editar);
            view.setTag(finalHolder);
            // One watcher per row, added when it is inflated, so rebinding a reused row adds none.
            finalHolder.nombre.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Writes to the position the holder shows now, not the one it had at
                    // inflation, so a reused row records into the slot it currently displays.
                    editados[finalHolder.posicion] = editable.toString();
                }
            });
        }else{
            finalHolder = (AsistenteHolder) view.getTag();
        }

        // Must be set before the setText calls below, because setText fires afterTextChanged and
        // the watcher has to write into this position rather than the row's previous one.
        finalHolder.posicion = position;
        // Each bind installs a new listener, which replaces the previous one; it captures this
        // holder, so it acts on the field of the row being bound.
        finalHolder.editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalHolder.nombre.requestFocus();
                finalHolder.nombre.selectAll();
                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(finalHolder.nombre, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Because setText fires the watcher, editados at this position ends up holding whatever
        // text is shown, including the original name when no edit exists.
        if (StringUtils.isNotEmpty(editados[position])){
            finalHolder.nombre.setText(editados[position]);
        }else
            finalHolder.nombre.setText(names[position].toString());

        return (view);
    }

    /**
     * View references for one row plus the position it was last bound to, which the text watcher
     * reads.
     */
    private class AsistenteHolder{
        EditText nombre;
        LinearLayout editar;
        int posicion;
    }
}

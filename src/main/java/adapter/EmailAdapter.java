/*
 * Shows a list of strings as email rows and marks each one as a valid address or not by matching
 * it against the platform's EMAIL_ADDRESS pattern. Rows are recycled through EmailHolder. A valid
 * address gets the user icon in light grey, and any other non-empty text gets the add icon in dark
 * grey.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellarel.manager.R;

import util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList emails;
    /**
     * Holder of the row bound last; getView reassigns it on every call.
     */
    private EmailHolder holder;
    final Pattern emailPattern;

    public EmailAdapter(Activity activity, ArrayList emails){
        super(activity, R.layout.row_email_popup, emails);
        this.context = activity;
        this.emails = emails;
        emailPattern = Patterns.EMAIL_ADDRESS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_email_popup, parent, false);

            holder = new EmailHolder();
            holder.icono = (ImageView) convertView.findViewById(R.id.img_registro_otro);
            holder.texto = (TextView) convertView.findViewById(R.id.txt_email);
            convertView.setTag(holder);
        }else {
            holder = (EmailHolder) convertView.getTag();
        }

        // Entries are cast to String, so the list must hold only strings.
        String email = (String) emails.get(position);
        if(StringUtils.isNotEmpty(email)) {
            holder.texto.setText(email);
            // The valid-address look is applied first and overridden below when the string does
            // not match, so every non-empty row ends with one of the two looks whatever it showed
            // before.
            holder.icono.setImageResource(R.drawable.ic_user);
            holder.texto.setTextColor(context.getResources().getColor(R.color.gris_claro));
            Matcher matcher = emailPattern.matcher(email);
            // matches() requires the whole string to fit the pattern, so a bare name with no @
            // gets the add icon and dark grey text.
            if (! matcher.matches()){
                holder.icono.setImageResource(R.drawable.ic_add);
                holder.texto.setTextColor(context.getResources().getColor(R.color.gris_oscuro));
            }

        }
        return convertView;
    }

    private static class EmailHolder {
        ImageView icono;
        TextView texto;
    }
}

package util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bellarel.manager.PopupPremiumActivity;

import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Text, list and date helpers, and the pro plan notice.
 */
public class StringUtils {

    /**
     * True when the text has something other than blanks.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * True when the text can be read as an int.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The text without accents, so "José" and "jose" compare equal after toLowerCase().
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Makes a ListView inside a scroll view as tall as all its rows.
     */
    public static void fixListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (adapter == null || params == null) {
            return;
        }
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shown instead of a pro feature on the free plan: opens the premium offer.
     */
    public static void showProPopup(Activity activity) {
        activity.startActivity(new Intent(activity, PopupPremiumActivity.class));
    }

    /**
     * Shown when the free trial is over: opens the premium offer with the limit notice.
     */
    public static void showPremiumRequired(Activity activity) {
        Intent intent = new Intent(activity, PopupPremiumActivity.class);
        intent.putExtra("mostrar_limite", true);
        activity.startActivity(intent);
    }

    /**
     * The 0-based month of a DatePicker or Calendar as the 1-based, two digit month, e.g. 0 gives "01".
     */
    public static String formatMonth(int month) {
        return formatTwoDigits(month + 1);
    }

    public static String formatTwoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * The name of a 0-based month in the screen's language.
     */
    public static String getMonthName(Activity activity, int month) {
        return new DateFormatSymbols(activity.getResources().getConfiguration().locale).getMonths()[month];
    }

    /**
     * A "yyyy-MM-dd" date as "d month yyyy", as the match screen shows it. Other text comes back
     * unchanged.
     */
    public static String formatDate(Activity activity, String date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
            return cal.get(Calendar.DAY_OF_MONTH) + " " + getMonthName(activity, cal.get(Calendar.MONTH))
                    + " " + cal.get(Calendar.YEAR);
        } catch (ParseException e) {
            return date;
        }
    }
}

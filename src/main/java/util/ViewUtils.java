package util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 控件辅助方法
 */
public class ViewUtils {

    public static void setTextColorRes(Context context, int colorRes, TextView textView) {
        textView.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    /**
     * Sets boldView's text bold or not, then returns the view with the given id under parent.
     */
    public static View boldAndFindView(TextView boldView, boolean bold, View parent, int id) {
        boldView.getPaint().setFakeBoldText(bold);
        return parent.findViewById(id);
    }

    /**
     * Gives the list a LinearLayoutManager (orientation 0 horizontal, 1 vertical).
     */
    public static void setupLinearLayoutManager(int orientation, boolean reverseLayout, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), orientation, reverseLayout));
    }

    /**
     * True when the field holds nothing but blanks.
     */
    public static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }
}

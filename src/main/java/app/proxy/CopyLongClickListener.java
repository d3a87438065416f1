/*
 * On a long press, passes the stored text and TextView to the activity's copyText and returns
 * true, which consumes the event so no ordinary click follows.
 */
package app.proxy;

import android.view.View;
import android.widget.TextView;

import com.nordevan.app.MainActivity;

public final class CopyLongClickListener implements View.OnLongClickListener {
        public final MainActivity activity;
        public final String text;
        public final TextView textView;

        public CopyLongClickListener(MainActivity mainActivity, String text, TextView textView) {
            activity = mainActivity;
            this.text = text;
            this.textView = textView;
        }

        @Override
        public boolean onLongClick(View view) {
            activity.copyText(text, textView);
            return true;
        }
    }

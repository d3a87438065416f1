package app.proxy;

import android.view.View;
import android.widget.TextView;

import com.nordevan.app.MainActivity;

public final class CopyLongClickListener implements View.OnLongClickListener {
        public final MainActivity activity;
        public final String text;
        public final TextView textView;

        public CopyLongClickListener(MainActivity mainActivity, String string, TextView textView2) {
            activity = mainActivity;
            text = string;
            textView = textView2;
        }

        @Override
        public boolean onLongClick(View view) {
            activity.copyText(text, textView);
            // Returning true consumes the long press, so no click or context menu follows.
            return true;
        }
    }

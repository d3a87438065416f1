/*
 * Handles a click in one of two ways, chosen by mode. Mode 0 runs a ProfileActionTask with action
 * 1 on the single executor for the payload name against the current proxy. Any other mode opens a
 * popup menu of line actions anchored on the payload ImageView.
 */
package app.proxy;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.nordevan.app.MainActivity;
import com.nordevan.app.R;

public final class LinesClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Object payload;
    public final int mode;

    /**
     * payload must be a String name for mode 0 and an ImageView anchor for any other mode, because
     * onClick casts it by mode.
     */
    public LinesClickListener(MainActivity mainActivity, Object object, int n) {
        this.mode = n;
        this.activity = mainActivity;
        this.payload = object;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            default: {
                MainActivity mainActivity = this.activity;
                PopupMenu popupMenu = new PopupMenu(mainActivity, (ImageView) this.payload);
                // MenuActionListener receives item ids 1 and 2; orders 0 and 1 set display order.
                popupMenu.getMenu().add(0, 1, 0, R.string.update_lines);
                popupMenu.getMenu().add(0, 2, 1, R.string.test_lines);
                popupMenu.setOnMenuItemClickListener(new MenuActionListener(mainActivity));
                popupMenu.show();
                break;
            }
            case 0: {
                MainActivity mainActivity = this.activity;
                String name = (String) this.payload;
                String proxy = mainActivity.currentProxy;
                // The sessionId read at click time is passed to the task together with the proxy
                // and the name.
                int session = mainActivity.sessionId;
                ProxyConfig.singleExecutor.execute(new ProfileActionTask(mainActivity, proxy, name, session, 1));
                break;
            }
        }
    }
}

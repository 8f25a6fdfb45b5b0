package app.forge;

import android.view.View;

/**
 * Click listener of the side menus' shade (written for the build: the first commit sets it on
 * the shade of ui.dialogs.LeftMenuView (kind 1) and forge.LeftMenuView (kind 0) but holds no file
 * of it). It holds no target, so a click does nothing: having a listener makes the shade
 * clickable, so taps on it stop there instead of reaching the screen under the open menu.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
    }
}

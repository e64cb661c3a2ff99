/*
 * Stand-in for the support library's ActionBar: it keeps whether it is shown.
 */
package android.support.v7.app;

public class ActionBar {
    private boolean showing = true;

    public void hide() {
        showing = false;
    }

    public void show() {
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }
}

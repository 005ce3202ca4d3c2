/*
 * Abstract activity base that offers download result codes 0, 1 and 2 and cancels every pending
 * Crouton message when a subclass is destroyed.
 */
package fr.alnelin;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public abstract class BaseActivity extends android.support.v7.app.ActionBarActivity {

    public int DOWNLOAD_ERROR = 0;
    public int DOWNLOAD_SUCCES = 1;
    public int NOCONNECTION_ERROR = 2;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

}

/*
 * Base for themed fragments that take a query Bundle to load results.
 */
package aj.jair.music.fragment.base;

import android.os.Bundle;

public abstract class SearchBaseFragment extends ThemableFragment {

    public abstract void loadSearchResults(Bundle query);
}

// Stand-in for a view helper library: the query over a root view.
package viewquery;

import android.view.View;

public class ViewQuery extends AbstractViewQuery<ViewQuery> {

    public ViewQuery(View root) {
        super(root);
    }
}

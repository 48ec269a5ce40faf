// Stand-in for a view helper library: finds a view under a root and sets its text or image.
package viewquery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import imageload.ImageLoadCallback;

public abstract class AbstractViewQuery<T extends AbstractViewQuery<T>> {

    private final View root;
    private View view;

    protected AbstractViewQuery(View root) {
        this.root = root;
        this.view = root;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    // Later calls act on the view with this id under the root (none when it is missing).
    public T find(int id) {
        view = root == null ? null : root.findViewById(id);
        return self();
    }

    public T setText(CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return self();
    }

    public T loadImage(String url, boolean memCache, boolean fileCache) {
        return loadImageWithCallback(url, memCache, fileCache, 0, 0, null);
    }

    public T loadImageWithCallback(String url, boolean memCache, boolean fileCache, int a, int b, ImageLoadCallback callback) {
        if (view instanceof ImageView) {
            ImageLoadCallback.load(url, (ImageView) view, callback);
        }
        return self();
    }

    public T clear() {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }
        return self();
    }
}

// Stand-in for an image-loading helper library: receives a loaded image instead of its view.
package imageload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public abstract class ImageLoadCallback {

    // The bitmap is null and the status FAILED when the URL was empty or the fetch failed.
    protected abstract void onImageLoaded(String url, ImageView view, Bitmap bitmap, LoadStatus status);

    // Fetches the URL on a background thread and hands the result over on the main looper:
    // to the callback when there is one, else into the view.
    public static void load(final String url, final ImageView view, final ImageLoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (url != null && !url.isEmpty()) {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        bitmap = null;
                    }
                }
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onImageLoaded(url, view, result, result != null ? LoadStatus.OK : LoadStatus.FAILED);
                        } else {
                            view.setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }
}

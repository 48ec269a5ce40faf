package ad.position;

import android.app.Activity;

import java.util.List;

import app.qb.manager.QbManagerHolder;
import model.AdPosition;
import model.AdRequest;
import result.AdResult;

/**
 * One adapter per ad platform and scene. loadWithCallback is the direct waterfall path, load the
 * bidding path; status is 0 before a load, 1 loaded, 2 shown and -1 failed.
 */
public interface AdLoader {
    AdResult getAdResult();

    void loadWithCallback(AdRequest request, QbManagerHolder.LoadCallback callback, List<Integer> list);

    void load(AdRequest request, AdPosition position);

    int getStatus();

    int getEcpm();

    /**
     * Why the last load failed, "" when it did not.
     */
    String getErrorMessage();

    void notifyResult(int code, int value, AdResult adResult);

    void show(Activity activity);
}

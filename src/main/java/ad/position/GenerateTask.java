/*
 * Runnable for one waterfall position, queued on the executor by handleValuationPrice, that only
 * posts a GenerateTaskPost to TbManager's main handler.
 */
package ad.position;

import ad.tb.TbManager;
import model.AdPosition;
import model.AdRequest;

class GenerateTask implements Runnable {
    final AdRequest request;
    final AdPosition position;

    GenerateTask(AdRequest request, AdPosition position) {
        this.request = request;
        this.position = position;
    }

    @Override
    public void run() {
        TbManager.mainHandler.post(new GenerateTaskPost(this));
    }

}

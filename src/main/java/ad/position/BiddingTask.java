/*
 * Runnable for one bidding position: run on a pool thread, it only posts a BiddingTaskPost
 * carrying its request and position to TbManager's main handler.
 */
package ad.position;

import ad.tb.TbManager;
import model.AdPosition;
import model.AdRequest;

class BiddingTask implements Runnable {
    final AdRequest request;
    final AdPosition position;

    BiddingTask(AdRequest request, AdPosition position) {
        this.request = request;
        this.position = position;
    }

    @Override
    public void run() {
        TbManager.mainHandler.post(new BiddingTaskPost(this));
    }

}

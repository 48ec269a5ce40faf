/*
 * Main-thread half of BiddingTask: hands its request and position to PositionFactory.generateAd.
 */
package ad.position;

class BiddingTaskPost implements Runnable {
    final BiddingTask task;

    BiddingTaskPost(BiddingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PositionFactory.generateAd(task.request, task.position);
    }

}

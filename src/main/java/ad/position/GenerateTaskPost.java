/*
 * Main-thread half of GenerateTask: hands its request and position to PositionFactory.generateAd.
 */
package ad.position;

class GenerateTaskPost implements Runnable {
    final GenerateTask task;

    GenerateTaskPost(GenerateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PositionFactory.generateAd(task.request, task.position);
    }

}

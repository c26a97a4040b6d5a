/*
 * Runs one MainController task on its own thread, chosen by action: 1 initializes, 2 hibernates
 * then exits to the launcher, and 3 sends an SMS; other values do nothing.
 */
package unnamed;

final class MarkWorker extends Thread {
  private int action;
  private MainController owner;

  MarkWorker(MainController owner, int action) {
    this.owner = owner;
    this.action = -1;
    this.action = action;
  }

  public final void run() {
    if(this.action == 1) {
      this.owner.initialize();
    } else if(this.action == 2) {
      this.owner.hibernate();
      this.owner.exitToLauncher();
    } else if(this.action == 3) {
      MainController.sendSms(this.owner);
    }

  }
}

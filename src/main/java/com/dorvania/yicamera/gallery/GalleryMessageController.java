package com.dorvania.yicamera.gallery;

import android.app.Application;
import android.os.Process;

import com.syvolin.log.AntsLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class GalleryMessageController implements Runnable {
  static class Command implements Comparable {

    public CommandCallback callback;
    public Runnable task;
    public String name;
    boolean foreground;

    /**
     * Taken at construction, so the order commands are created in, not the order they are put,
     * decides ties.
     */
    int sequenceNumber = sequence.getAndIncrement();

    /**
     * Foreground commands get priority over background ones. Failing that,
     * order by sequence number.
     */
    @Override
    public int compareTo(Object o) {
      return comparePriority((Command)o);
    }

    /**
     * Negative means this command runs first: a foreground command sorts ahead of any background
     * one regardless of sequence.
     */
    public int comparePriority(Command command) {
      if (command.foreground && !foreground)
        return 1;
      if (!command.foreground && foreground)
        return -1;

      // Subtraction of two sequence numbers keeps FIFO order among equal-priority commands; it can
      // overflow only if the counter wraps past Integer.MAX_VALUE.
      return sequenceNumber - command.sequenceNumber;
    }
  }

  /**
   * Created lazily under the class lock in getInstance; the Application of the first caller is
   * kept for the life of the process.
   */
  private static GalleryMessageController instance = null;
  private Application application;

  //The GalleryMessageController runs on a single thread.
  private Thread thread;

  private boolean running;

  //The thread takes commands from a queue and informs a set of
  //listeners. It is started on construction and runs forever.
  //Commands are run from the queue in foreground-background order,
  //then by sequence number.

  //Listeners are informed of queue state changes.
  private Set<CommandCallback> callbacks = new CopyOnWriteArraySet<CommandCallback>();

  //The queue is a priority queue: commands are ordered by foreground
  //status and sequence number.
  private BlockingQueue<Command> commandQueue = new PriorityBlockingQueue<Command>();

  //Sequence counter shared by all commands.
  static AtomicInteger sequence = new AtomicInteger(0);

  private GalleryMessageController(Application aApplication) {
    application = aApplication;

    // The worker starts from the constructor and never exits, so at most one such thread exists
    // per instance.
    thread = new Thread(this);
    thread.setName("AntsGalleryMessageController");
    thread.start();
  }

  public static synchronized GalleryMessageController getInstance(Application application) {
    if (null == instance) {
      instance = new GalleryMessageController(application);
    }

    return instance;
  }

  @Override
  public void run() {
    // Resets priority because the thread may inherit a different one from whichever thread first
    // called getInstance.
    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    while (true) {
      String name = null;
      try {
        //
        //Grab item from the queue.
        //This will
        //block until something is available.
        //
        Command command = commandQueue.take();
        if (null != command) {
          name = command.name;
          AntsLog.d("AntsGalleryMessageController", "Running " + (command.foreground ? "Foreground" : "Background") + " command '" +  command.name + "'" +
              ", seq = " + command.sequenceNumber);
          // Set only on the worker thread and not volatile, so other threads may read a stale
          // value.
          running = true;
          command.task.run();
          AntsLog.d("AntsGalleryMessageController", (command.foreground ? "Foreground" : "Background") + " Command '" + command.name + "'" + " completed");

          //Callback any listeners.
          Set<CommandCallback> callbacks = callbacksWith(command.callback);
          for (CommandCallback listener : callbacks) {
            // Passes true when more commands are waiting, false when this was the last one queued.
            listener.onQueueChanged(!commandQueue.isEmpty());
          }
        }
      } catch (Exception e) {
        AntsLog.d("AntsGalleryMessageController", "Error running command '" + name + "'" + e);
      }

      running = false;
    }
  }

  public void enqueue(String name, CommandCallback callback, Runnable task) {
    // Every command queued through this method is foreground, so in practice order is by sequence
    // alone.
    putCommand(commandQueue, name, callback, task, true);
  }

  private void putCommand(BlockingQueue<Command> queue, String name, CommandCallback callback, Runnable task, boolean foreground) {
    Error lastException = null;

    //Allow this to fail 10 times, then throw an error.
    for (int failures = 10; failures-- > 0;) {
      try {
        Command command = new Command();
        command.callback = callback;
        command.task = task;
        command.name = name;
        command.foreground = foreground;
        queue.put(command);
        return;
      } catch (InterruptedException e) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ignore) {
        }
        // After ten interrupted attempts, about two seconds of sleeping, the last interruption is
        // rethrown wrapped in an Error.
        lastException = new Error(e);
      }
    }

    throw lastException;
  }

  /**
   * With no extra callback the live copy-on-write set is returned; otherwise a private copy
   * including the extra one.
   */
  public Set<CommandCallback> callbacksWith(CommandCallback callback) {
    if (null == callback) {
      return callbacks;
    }

    Set<CommandCallback> newCallbacks = new HashSet<CommandCallback>(callbacks);
    newCallbacks.add(callback);
    return newCallbacks;
  }
}

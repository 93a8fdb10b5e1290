/*
 * Keeps one process-wide set of download task controllers in three lists (running, waiting and
 * paused) and caps how many run at once at maxRuningSize, which is 5 by default. start either
 * hands a controller to App.poolExecutor when a slot is free or parks it in the waiting list, and
 * gives each controller a ScheduleHandler through which it reports status codes. On a success,
 * error, delete, pause or stop message, the handler takes the controller out of the running list
 * and calls doSchedule, which promotes the head of the waiting list. pause and stop only forward
 * to the controller, so their list moves wait for those messages, while delete also removes the
 * controller from its list at once.
 */
package com.galvorio.atomic.ereader.view.down;

import android.os.Handler;
import android.os.Message;

import com.galvorio.atomic.ereader.config.App;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlScheduler implements Closeable {

    /**
     * Distinct powers of two that ScheduleHandler matches against Message.what.
     */
    public static final int SUCCESS = 1;
    public static final int PAUSED = 2;// 暂停
    public static final int STOPPED = 4;// 停止
    public static final int ERROR = 8;
    public static final int DELETED = 16;// 删除

    /**
     * Set only by callers through setLoadedTasks; close resets it to false.
     */
    private Boolean loadedTasks = false;
    /**
     * volatile lets the unsynchronized null check in getInstance see a fully built instance once
     * another thread has published it.
     */
    private static volatile ControlScheduler instance;
    private static int defaultMaxRuningSize = 5;
    private List<TaskController> runingTasks = new ArrayList<TaskController>(5);
    private List<TaskController> waitTasks = new ArrayList<TaskController>(10);
    private List<TaskController> pauseTasks = new ArrayList<TaskController>(10);
    private int maxRuningSize = defaultMaxRuningSize;

    private ControlScheduler() {

    }

    public Boolean isLoadedTasks() {
        return loadedTasks;
    }

    public void setLoadedTasks(Boolean loadedTasks) {
        this.loadedTasks = loadedTasks;
    }

    public static ControlScheduler getInstance() {
        if (null == instance) {
            syncInit();
        }
        return instance;
    }

    /**
     * The second null check inside the synchronized method stops two threads that both saw null
     * from building two instances.
     */
    private synchronized static void syncInit() {
        if (null == instance) {
            instance = new ControlScheduler();
        }
    }

    public List<TaskController> getRuningTasks() {
        return runingTasks;
    }

    public void setRuningTasks(List<TaskController> runingTasks) {
        this.runingTasks = runingTasks;
    }

    public List<TaskController> getWaitTasks() {
        return waitTasks;
    }

    public void setWaitTasks(List<TaskController> waitTasks) {
        this.waitTasks = waitTasks;
    }

    public List<TaskController> getPauseTasks() {
        return pauseTasks;
    }

    public void setPauseTasks(List<TaskController> pauseTasks) {
        this.pauseTasks = pauseTasks;
    }

    public int getMaxRuningSize() {
        return maxRuningSize;
    }

    /**
     * Lowering the cap does not stop tasks that are already running; it only limits later start
     * and doSchedule calls.
     */
    public void setMaxRuningSize(int maxRuningSize) {
        this.maxRuningSize = maxRuningSize;
    }

    /**
     * Promotes at most one waiting controller per call, first in first out, since each status
     * message frees at most one slot.
     */
    private void doSchedule() {
        if (runingTasks.size() < maxRuningSize && waitTasks.size() > 0) {
            // Removed before start, so start sees an unknown controller and simply adds it to the
            // running list.
            TaskController controller = waitTasks.remove(0);
            start(controller);
        }
    }

    public void start(TaskController controller) {
        if (null == controller) {
            return;
        }
        // The handler binds to the looper of the thread calling start, so the first start of a
        // controller must come from a thread with a looper, and its status messages are handled on
        // that thread.
        if (null == controller.getScheduleHandler()) {
            controller.setScheduleHandler(new ScheduleHandler());
        }
        if (runingTasks.size() < maxRuningSize) {
            // find checks all three lists. A known controller, such as a paused one being resumed,
            // is moved into the running list and taken out of the paused and waiting lists before
            // it is executed.
            if (!find(controller)) {
                runingTasks.add(controller);
            } else {
                if (!runingTasks.contains(controller)) {
                    runingTasks.add(controller);
                }
                if (pauseTasks.contains(controller)) {
                    pauseTasks.remove(controller);
                }
                if (waitTasks.contains(controller)) {
                    waitTasks.remove(controller);
                }
            }
            App.poolExecutor.execute(controller);
        } else {
            // With all slots taken, a new controller joins the end of the waiting list, while a
            // known one stays where it is. For example, resuming a paused task while 5 are running
            // leaves it in the paused list.
            if (!find(controller)) {
                waitTasks.add(controller);
            }
        }
    }

    /**
     * Only asks the controller to pause; the move to the paused list happens when the controller
     * sends PAUSED.
     */
    public void pause(TaskController controller) {
        if (null == controller) {
            return;
        }
        controller.pause();
    }

    public void stop(TaskController controller) {
        if (null == controller) {
            return;
        }
        controller.stop();
    }

    public void delete(TaskController controller) {
        if (null == controller) {
            return;
        }
        // The list removal does not wait for a DELETED message; a later DELETED then finds nothing
        // to remove and only runs doSchedule.
        controller.delete();
        remove(controller);
    }

    public boolean isIdle() {
        if (pauseTasks.size() == 0 && waitTasks.size() == 0 && runingTasks.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches running, waiting and paused tasks by their data source's URL, so a paused task
     * counts as downloading; a null or empty URL gives false.
     */
    public boolean isDownloading(String url) {
        if (url == null || "".equals(url)) {
            return false;
        }
        Iterator<TaskController> it = runingTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getUrl().equals(url)) {
                return true;
            }
        }
        it = waitTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getUrl().equals(url)) {
                return true;
            }
        }
        it = pauseTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search as isDownloading, matched on the data source's id.
     */
    public boolean isDownloadingByID(String id) {
        if (id == null || "".equals(id)) {
            return false;
        }
        Iterator<TaskController> it = runingTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getId().equals(id)) {
                return true;
            }
        }
        it = waitTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getId().equals(id)) {
                return true;
            }
        }
        it = pauseTasks.iterator();
        while (it.hasNext()) {
            TaskController elem = it.next();
            if (elem.getDataSource().getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean find(TaskController controller) {
        if (runingTasks.contains(controller)) {
            return true;
        } else if (waitTasks.contains(controller)) {
            return true;
        } else if (pauseTasks.contains(controller)) {
            return true;
        }
        return false;
    }

    /**
     * Removes the controller from the first list that holds it, checked in the order running,
     * paused, waiting.
     */
    public void remove(TaskController controller) {
        if (!runingTasks.remove(controller)) {
            if (!pauseTasks.remove(controller)) {
                waitTasks.remove(controller);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Each list is stopped and cleared under its own lock. Stop messages that arrive later
        // find empty lists, so remove does nothing and doSchedule finds nothing to promote.
        synchronized (runingTasks) {
            for (int i = 0; i < runingTasks.size(); i++) {
                ControlScheduler.this.stop(runingTasks.get(i));
            }
            runingTasks.clear();
        }
        synchronized (pauseTasks) {
            for (int i = 0; i < pauseTasks.size(); i++) {
                ControlScheduler.this.stop(pauseTasks.get(i));
            }
            pauseTasks.clear();
        }
        synchronized (waitTasks) {
            for (int i = 0; i < waitTasks.size(); i++) {
                ControlScheduler.this.stop(waitTasks.get(i));
            }
            waitTasks.clear();
        }
        loadedTasks = false;
    }

    private final class ScheduleHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Senders must put the reporting TaskController in msg.obj.
            TaskController controller = (TaskController) msg.obj;
            switch (msg.what) {
                case ERROR:
                case DELETED:
                case SUCCESS:
                    remove(controller);
                    doSchedule();
                    break;

                // Frees a running slot but keeps the controller in the paused list, so find still
                // knows it and a later start resumes it.
                case PAUSED:
                    runingTasks.remove(controller);
                    pauseTasks.add(controller);
                    doSchedule();
                    break;
                // A stopped controller is kept in no list, so find returns false for it and a
                // later start treats it as new.
                case STOPPED:
                    runingTasks.remove(controller);
                    doSchedule();
                    break;
            }
        }

    }

}

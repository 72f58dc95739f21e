/*
 * Runs tasks on a shared pool of ten threads while keeping at most one unfinished book-loading
 * task per book path. submitTask first prunes finished entries from the path map, then drops any
 * load task whose path already has an entry. Other runnables are submitted without checks.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static volatile TaskExecutor instance;

    private ExecutorService executor;
    private Map<String, PageFactory.BookLoadTask> runningTasks;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        executor = Executors.newFixedThreadPool(10);
        runningTasks = new HashMap<>();
    }

    /**
     * The method is synchronized because the HashMap is read and changed here and is not
     * thread-safe.
     */
    public synchronized void submitTask(Runnable task) {
        Iterator<String> keyIterator = runningTasks.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if(runningTasks.get(key).isFinished())
                keyIterator.remove();
            Log.i("Reader.ThreadPool", "processMap: " + key);
        }
        if (task instanceof PageFactory.BookLoadTask) {
            PageFactory.BookLoadTask loadTask = (PageFactory.BookLoadTask) task;
            PageFactory.BookLoadTask existedTask = runningTasks.get(loadTask.getBookPath());
            // For example, a second load of "/books/a.txt" is silently ignored while the first is
            // still unfinished. Once the first finishes, the next submit prunes it and accepts a
            // new load for that path.
            if(existedTask != null) return;
            runningTasks.put(loadTask.getBookPath(), loadTask);
        }
        executor.submit(task);
    }

}

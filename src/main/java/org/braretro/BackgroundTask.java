/*
 * Runs one piece of work, either on its own daemon thread via start or wherever execute is called,
 * and wraps it in optional start and finish listeners. The work is the runnable if set, else the
 * callback with callbackArg, else an overridden run. One ReentrantLock guards the started and
 * finished flags and reads of result, so other threads can poll isStarted, isFinished and
 * getResult while the work runs. join waits for the worker thread only when the task has started
 * and has not yet finished.
 */
package org.braretro;

import java.util.concurrent.locks.ReentrantLock;

public class BackgroundTask implements Runnable{
    /**
     * Each task gets its id from IdGenerator.generateLongId when it is constructed.
     */
    protected String taskId = IdGenerator.generateLongId();
    protected Runnable runnable;
    protected TaskCallback callback;
    protected Object callbackArg;
    protected TaskListener startListener,finishListener;
    protected Object startArg,finishArg;
    protected Object result;
    private ReentrantLock lock;
    private boolean started,finished;

    public BackgroundTask(){
        this(null,null);
    }
    public BackgroundTask(TaskCallback callback,Object arg){
        this.callback=callback;
        this.callbackArg=arg;
        lock = new ReentrantLock();
        finished=false;
        started=false;
    }

    /**
     * Nothing in this class assigns result, so it stays null unless a subclass or other code in
     * the package sets it.
     */
    public Object getResult() {
        Object target=null;
        lock.lock();
        target = result;
        lock.unlock();
        return target;
    }
    @Override
    public void run() {
        DebugLog.print("runAsRunnable:please set a runnable or callback");
    }

    /**
     * notifyFinish is reached only if the chosen work returns normally; if it throws, finished
     * stays false and the finish listener is not called.
     */
    protected final void execute(){
        notifyStart();
        if(this.runnable!=null){
            runnable.run();
        }else if(this.callback!=null){
            callback.onResult(callbackArg);
        }else{
            run();
        }
        notifyFinish();
    }
    /**
     * 独立线程方式执行任务
     */
    public void start(){
        // 在调用者线程里标记已启动: 再次 start 不会重复执行, 紧接着的 join 会等待
        lock.lock();
        // isStarted takes the same lock again, which a ReentrantLock allows, so the check and the
        // set form one step; two racing start calls spawn only one thread.
        if(isStarted()==true){
            lock.unlock();
            return;
        }
        started=true;
        this.thread=new Thread(new TaskRunner(this));
        // As a daemon, the worker thread does not keep the JVM alive on its own.
        this.thread.setDaemon(true);
        this.thread.start();
        lock.unlock();
    }
    private Thread thread;

    public void join(){
        if(isStarted()==false){
            return;
        }
        if(isFinished()==true){
            return;
        }
        if(thread==null) return;
        try{
            // Joining the current thread would block forever; the check compares names, so any
            // thread whose name matches the worker's also returns at once.
            if(Thread.currentThread().getName().equals(thread.getName())){
                return;
            }
            thread.join();
            Thread.sleep(1);
        }catch(InterruptedException e){
            Thread.currentThread().interrupt();//保留中断状态
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    protected static class TaskRunner implements Runnable{
        public TaskRunner(BackgroundTask task){
            this.task=task;
        }
        protected BackgroundTask task;
        @Override
        public void run() {
            task.execute();
        }
    }

    /**
     * Setting started here also covers the case where execute is called directly, without start.
     */
    protected void notifyStart(){
        lock.lock();
        started=true;
        lock.unlock();
        if(startListener!=null){
            startListener.onResult(startArg);
        }
    }
    /**
     * finished is set only after the finish listener returns, so a listener that calls isFinished
     * still sees false.
     */
    protected void notifyFinish(){
        if(finishListener!=null){
            finishListener.onResult(finishArg);
        }
        lock.lock();
        finished=true;
        lock.unlock();
    }

    public boolean isStarted() {
        boolean target=false;
        lock.lock();
        target = started;
        lock.unlock();
        return target;
    }

    public boolean isFinished() {
        boolean target=false;
        lock.lock();
        target = finished;
        lock.unlock();
        return target;
    }
}

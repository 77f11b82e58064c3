/*
 * Decides when a repeating action identified by a key is due. It uses a start time set by reset,
 * an optional first delay, a fixed interval and an optional maximum count. Callers poll evaluate
 * with the current time and call notifyListener, which passes key, data and time to the listener.
 */
package org.braretro;

public class RetryGate {
    String key;
    long lastTime;
    long interval;
    RetryListener listener;
    Object data;
    long startTime;
    long maxCount;
    long count;
    long firstDelay;
    public RetryGate(RetryListener listener, String key, Object data, long interval){
        // A null key is stored as an empty string, so getKey never returns null.
        if(key==null) key = "";
        this.listener = listener;
        this.key = key;
        this.data = data;
        this.interval = interval;
    }

    public String getKey(){
        return key;
    }
    /**
     * @return 0 一次间隔未到
     * 1 时间间隔到
     * 2 次数达到最多
     */
    public int evaluate(long currentTime){
        int result = 0;
        //最大次数
        int maxResult=1;
        if(maxCount > 0){
            if(count >= maxCount){
                maxResult=2;
            }
        }

        // The first delay replaces the interval only until the first hit; after that, count is
        // above zero and the interval applies.
        if(firstDelay>0 && count==0){
            //有初始启动延时
            if(currentTime- startTime >= firstDelay){
                result = maxResult;
            }
        }else{
            if(lastTime != 0)
            {
                if(currentTime-lastTime >= interval){
                    result = maxResult;
                }
            }else{
                if(currentTime-startTime >= interval){
                    result = maxResult;
                }
            }
        }
        if(result == 1){
            lastTime = currentTime;
            count ++;
        }
        return result;
    }

    public void reset(){
        this.startTime = System.currentTimeMillis();
        this.count=0;
        this.lastTime=0;
    }

    public void notifyListener(long currentTime){
        if(listener == null) return;
        listener.onRetry(key, data, currentTime);
    }
}

/*
 * Builds numeric string ids from the current millisecond time plus random digits, and for long ids
 * also nanosecond digits; both id methods are synchronized and share one lazily created Random.
 */
package org.braretro;

import java.util.Date;
import java.util.Random;

public class IdGenerator {
    static Random random;
    /**
     * Returns a value in [min, max] inclusive: nextRandomInt(1000, 9999) calls nextInt(9000) and
     * adds 1000, giving 1000 to 9999. If max is less than min, nextInt throws.
     */
    public static int nextRandomInt(int min, int max) {
        int range = max - min;
        if (IdGenerator.random == null) {
            random = new Random();
        }
        int r = random.nextInt(range + 1);
        return min + r;
    }

    public static synchronized String generateId(){
        StringBuffer id=new StringBuffer();
        long ts=new Date().getTime();
        id.append(ts).append(nextRandomInt(1000,9999));
        return id.toString();
    }

    /**
     * 唯一性得到了提升
     */
    public static synchronized String generateLongId(){
        StringBuffer id=new StringBuffer();
        long ts=new Date().getTime();
        // Appends up to seven more digits taken from nanoTime modulo 10000000, without padding, so
        // id lengths can vary.
        id.append(ts).append(nextRandomInt(1000,9999)).append(System.nanoTime()%10000000);
        return id.toString();
    }
}

/*
 * Loads the CPU on its own thread by hashing a 64 KiB random buffer with SHA-256, 32 updates per
 * digest. It counts finished digests until abort() sets the volatile flag. getCount() returns the
 * digests finished since its last call, so polling it at a steady interval gives a rate.
 */
package com.nortevan.cpuloadgenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class StressThread extends Thread {
    private volatile boolean mbAbort;
    private int mnCount;
    private int mnCountPrev;

    public void abort() {
        mbAbort = true;
    }

    /**
     * While the baseline is 0, a call only records the current count and returns 0.
     */
    public int getCount() {
        if (mnCountPrev == 0) {
            mnCountPrev = mnCount;
            return 0;
        } else {
            int nCount = mnCount - mnCountPrev;
            mnCountPrev = mnCount;
            return nCount;
        }
    }

    public void run() {
        super.run();

        byte[] buf = new byte[64 * 1024];
        Random random = new Random();
        random.nextBytes(buf);

        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            while (!mbAbort) {
                for (int i = 0; i < 32 && !mbAbort; i++) {
                    digester.update(buf);
                }
                // An abort in the middle of a round skips the digest, so the partial round is not
                // counted.
                if (mbAbort) {
                    break;
                }
                digester.digest();

                mnCount++;
            }
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        }
    }
}

/*
 * Callback interface that receives the pass, fail and total counts when a test run finishes.
 */
package com.lorrario;

public interface TestsListener {
    public void TestFinished(int succeeded, int failed, int total);
}

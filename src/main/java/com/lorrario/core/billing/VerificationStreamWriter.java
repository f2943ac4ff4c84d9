/*
 * Writes the body of a verification request to the given stream, using the device id.
 */
package com.lorrario.core.billing;

import java.io.DataOutputStream;
import java.io.IOException;

public interface VerificationStreamWriter {
    void write(DataOutputStream ds, String deviceId) throws IOException;
}

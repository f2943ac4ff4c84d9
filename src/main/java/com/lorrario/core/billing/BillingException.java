/*
 * Exception that carries an integer billing result code along with an optional message and cause;
 * every constructor stores the code, which getResult returns.
 */
package com.lorrario.core.billing;

public class BillingException extends Exception {
    
    public BillingException(int response) {
        mResult = response;
    }
    
    public BillingException(int response, String message) {
        super(message);
        mResult = response;
    }
    
    public BillingException(int response, Exception cause) {
        super(cause);
        mResult = response;
    }
    
    public BillingException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = response;
    }
    
    public int getResult() {
        return mResult;
    }
    
    private static final long serialVersionUID = 9152976173028589223L;
    /**
     * Package-private, so code in the same package can read or change it directly.
     */
    int mResult;
    
}

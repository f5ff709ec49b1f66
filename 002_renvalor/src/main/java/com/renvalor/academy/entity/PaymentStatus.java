/*
 * Lists the states a payment can report, each paired with its lowercase status string; getStatus
 * gives that string and lineantValueOf maps it back to the constant.
 */
package com.renvalor.academy.entity;

public enum PaymentStatus {
    SUCCEEDED("succeeded"), PROCESSING("processing"), CANDELED("canceled"), 
    REQUIRES_PAYMENT_METHOD("requires_payment_method"), REQUIRES_CONFIRMATION("requires_confirmation"), 
    REQUIRES_ACTION("requires_action"), REQUIRES_CAPTURE("requires_capture"), 
    REQUIRES_SOURCE("requires_source"), REQUIRES_SOURCE_ACTION("requires_source_action");

    private String status;

    private PaymentStatus(String status) {
        this.status = status;
    }
    
    public String getStatus() {
        return status;
    }

    /**
     * Compares the input with each constant's status string, not its name, ignoring case. So
     * "Requires_Capture" gives REQUIRES_CAPTURE, "canceled" gives CANDELED, and "CANDELED" gives
     * null. A null input falls through to null because equalsIgnoreCase returns false for null.
     * The strings are distinct, so the order of the checks does not change the result.
     */
    public static PaymentStatus lineantValueOf(String status) {
        if (SUCCEEDED.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.SUCCEEDED;
        }
        
        if (PROCESSING.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.PROCESSING;
        }
        
        if (CANDELED.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.CANDELED;
        }
        
        if (REQUIRES_PAYMENT_METHOD.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_PAYMENT_METHOD;
        }
        
        if (REQUIRES_CONFIRMATION.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_CONFIRMATION;
        }
        
        if (REQUIRES_ACTION.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_ACTION;
        }
        
        if (REQUIRES_CAPTURE.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_CAPTURE;
        }
        
        if (REQUIRES_SOURCE.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_SOURCE;
        }
        
        if (REQUIRES_SOURCE_ACTION.getStatus().equalsIgnoreCase(status)) {
            return PaymentStatus.REQUIRES_SOURCE_ACTION;
        }
        
        return null;
    }
}

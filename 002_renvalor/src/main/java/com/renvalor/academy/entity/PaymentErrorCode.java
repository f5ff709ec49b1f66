package com.renvalor.academy.entity;

/**
 * Payment error kinds, each with a code string and a message.
 */
public enum PaymentErrorCode {
    /**
     * Generic payment error.
     */
    GENERIC("N/A", "other card error."),
    
    /**
     * Payment is being blocked by the payment gateway due to suspected froud
     */
    BLOCKED("blocked","the payment is blocked because its suspected froud by our payment gateway."),
    
    /**
     * Payment is declined by the issuer of the card.
     */
    CARD_DECLINED("card_declined", "the payment is declined by issuer of your card."),
    
    /**
     * Card being used in payment is already expired.
     */
    EXPIRED_CARD("expired_card", "the card is expired."),
    
    /**
     * Failed to process the payment.
     */
    PROCESSING_ERROR("processing_error", "failed to process the payment."),
    
    /**
     * Error occurs when an invalid request made from developer.
     */
    INVALID_REQUEST("", "developer has made an API call with the wrong parameters, in the wrong state, or in an invalid way.");
    
    /**
     * Messages start in lower case and end with a period.
     */
    private String errorCode;
    private String errorMessage;
    
    /**
     * Initialize the object of {@link PaymentErrorCode}
     * @param errorCode
     * @param errorMessage
     */
    private PaymentErrorCode(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Get the error code.
     * @return
     */
    public String getErrorCode() {
        return this.errorCode;
    }
    
    /**
     * Get the error message.
     * @return
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
}

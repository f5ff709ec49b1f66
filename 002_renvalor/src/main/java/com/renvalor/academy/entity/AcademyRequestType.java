package com.renvalor.academy.entity;

/**
 * Kinds of academy request, each tied to its own failure message.
 */
public enum AcademyRequestType {
    /**
     * When a request is made against video timestamp.
     */
    UPDATE_VTIMESTAMP,
    
    /**
     * When a request made against update video status
     */
    UPDATE_VSTATUS,
    
    /**
     * When a request is made against certificate enable and disable state.
     */
    UPDATE_CERT_ENABLE,
    
    /**
     * When a request made against select user course data.
     */
    SELECT_USER_COURSE;
    
    private static final String FAILED_MESSAGE_VTIMESTAMP = "Sorry! Failed to update video timestamp.";
    private static final String FAILED_MESSAGE_VSTATUS = "Sorry! Failed to update video status.";
    private static final String FAILED_MESSAGE = "Sorry! Failed to update course tracker.";
    private static final String FAILED_MESSAGE_UPDATE_CERT_ENABLE = "Sorry! Failed to enable certificate status.";
    private static final String FAILED_MESSAGE_SELECT_USER_COURSE = "Sorry! Failed to get user course data.";
    
    /**
     * Get the enum value from string.
     * @param requestType
     * @return
     */
    public static AcademyRequestType lineantValueOf(String requestType) {
        if (requestType == null) {
            return null;
        }

        if (requestType.equalsIgnoreCase(UPDATE_VTIMESTAMP.toString())) {
            return AcademyRequestType.UPDATE_VTIMESTAMP;
        }

        if (requestType.equalsIgnoreCase(UPDATE_VSTATUS.toString())) {
            return AcademyRequestType.UPDATE_VSTATUS;
        }
        
        if (requestType.equalsIgnoreCase(UPDATE_CERT_ENABLE.toString())) {
            return AcademyRequestType.UPDATE_CERT_ENABLE;
        }
        
        if (requestType.equalsIgnoreCase(SELECT_USER_COURSE.toString())) {
            return AcademyRequestType.SELECT_USER_COURSE;
        }
        
        return null;
    }

    /**
     * Get the error message based on request type.
     * @param requestType
     * @return
     */
    public static String getError(AcademyRequestType requestType) {
        switch(requestType) {
        case UPDATE_VTIMESTAMP:
            return FAILED_MESSAGE_VTIMESTAMP;
            
        case UPDATE_VSTATUS:
            return FAILED_MESSAGE_VSTATUS;
            
        case UPDATE_CERT_ENABLE:
            return FAILED_MESSAGE_UPDATE_CERT_ENABLE;
            
        case SELECT_USER_COURSE:
            return FAILED_MESSAGE_SELECT_USER_COURSE;
            
        default:
            return FAILED_MESSAGE;
        }
    }
}

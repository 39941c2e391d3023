// Stand-in for the AWS SDK's AmazonServiceException: an error answered by an AWS service.
package com.amazonaws;

public class AmazonServiceException extends RuntimeException {
    private String errorCode;
    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() { return errorCode; }

    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getErrorMessage() { return errorMessage; }
}

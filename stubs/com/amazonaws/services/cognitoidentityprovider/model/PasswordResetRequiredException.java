// Stand-in for the AWS SDK's Cognito PasswordResetRequiredException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonServiceException;

public class PasswordResetRequiredException extends AmazonServiceException {
    public PasswordResetRequiredException(String message) {
        super(message);
    }
}

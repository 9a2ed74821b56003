package com.alnovo.upload.error;

/** The server answered 1002: the login session has timed out. */
public class ResponseTimeoutException extends Exception {
}

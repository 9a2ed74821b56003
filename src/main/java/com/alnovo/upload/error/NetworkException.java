package com.alnovo.upload.error;

/** The server gave no answer. */
public class NetworkException extends Exception {
}

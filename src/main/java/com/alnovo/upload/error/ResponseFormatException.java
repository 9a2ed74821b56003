package com.alnovo.upload.error;

/** The reply is not the expected protobuf message. */
public class ResponseFormatException extends Exception {
}

package com.alnovo.upload.error;

/** The server answered with a nonzero result. */
public class ServerErrorException extends Exception {
}

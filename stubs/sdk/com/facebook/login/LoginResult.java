// Stand-in for the Facebook SDK: the result of a log-in (the callers never log in).
package com.facebook.login;

public class LoginResult {
}

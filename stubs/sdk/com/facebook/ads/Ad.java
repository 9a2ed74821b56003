// Stand-in for Facebook Audience Network: the common type of the ads handed to listeners.
package com.facebook.ads;

public interface Ad {
}

// Stand-in for LoopMe: the list adapter a banner can be shown in (the SDK's obfuscated LoopMeAdapter).
package com.loopme;

public interface v {
}

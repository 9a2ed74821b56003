package com.alnoVo.DanMuKu.Aidl;

// A recorded video handed to the upload process; the class is UserVideo.java.
parcelable UserVideo;

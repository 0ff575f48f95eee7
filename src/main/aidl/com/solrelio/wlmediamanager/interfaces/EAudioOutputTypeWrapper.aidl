package com.solrelio.wlmediamanager.interfaces;
parcelable EAudioOutputTypeWrapper;

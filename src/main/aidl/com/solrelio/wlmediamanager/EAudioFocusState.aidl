package com.solrelio.wlmediamanager;
parcelable EAudioFocusState;

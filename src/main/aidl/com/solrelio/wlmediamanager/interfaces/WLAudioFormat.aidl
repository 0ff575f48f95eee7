package com.solrelio.wlmediamanager.interfaces;
parcelable WLAudioFormat;

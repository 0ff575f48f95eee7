package com.solrelio.mcs.approuter.android;

parcelable AppID_Android;

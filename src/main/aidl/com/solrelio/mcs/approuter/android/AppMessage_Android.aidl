package com.solrelio.mcs.approuter.android;

parcelable AppMessage_Android;

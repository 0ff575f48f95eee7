package com.solrelio.weblink.service.interfaces;
parcelable WLDisplayNotificationDataParcelable;

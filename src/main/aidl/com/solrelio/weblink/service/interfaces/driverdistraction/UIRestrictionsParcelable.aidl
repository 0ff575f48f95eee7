package com.solrelio.weblink.service.interfaces.driverdistraction;
parcelable UIRestrictionsParcelable;

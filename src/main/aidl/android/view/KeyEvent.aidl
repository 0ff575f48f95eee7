package android.view;
parcelable KeyEvent;

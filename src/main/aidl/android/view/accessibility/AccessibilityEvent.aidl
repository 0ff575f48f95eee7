package android.view.accessibility;
parcelable AccessibilityEvent;

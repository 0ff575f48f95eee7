package android.view.inputmethod;
parcelable CompletionInfo;

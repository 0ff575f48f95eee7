package android.view.inputmethod;
parcelable EditorInfo;

package android.view.inputmethod;
parcelable ExtractedText;

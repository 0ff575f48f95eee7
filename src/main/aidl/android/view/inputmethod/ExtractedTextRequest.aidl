package android.view.inputmethod;
parcelable ExtractedTextRequest;

package android.view.inputmethod;
parcelable CorrectionInfo;

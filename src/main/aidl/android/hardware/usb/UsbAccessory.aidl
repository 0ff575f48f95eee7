package android.hardware.usb;
parcelable UsbAccessory;

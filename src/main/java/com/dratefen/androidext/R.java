package com.dratefen.androidext;

public final class R {
}

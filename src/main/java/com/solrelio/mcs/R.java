package com.solrelio.mcs;

public final class R {
}

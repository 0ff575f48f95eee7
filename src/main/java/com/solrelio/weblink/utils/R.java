package com.solrelio.weblink.utils;

public final class R
{
}

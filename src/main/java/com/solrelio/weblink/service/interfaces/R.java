package com.solrelio.weblink.service.interfaces;

public final class R{
}

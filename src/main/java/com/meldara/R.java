package com.meldara;

public final class R {}

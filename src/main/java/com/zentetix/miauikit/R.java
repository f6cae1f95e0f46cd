package com.zentetix.miauikit;

public final class R {
}

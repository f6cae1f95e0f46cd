package com.zentetix.miacore.core;

public interface IV2JSONKeys {
}

package com.zentetix.miacore.core;

public interface IErrorView {
}

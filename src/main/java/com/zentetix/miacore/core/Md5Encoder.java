package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.MIAMd5;

/**
 * MD5 of a string as 32 lower-case hex digits (how the login and post calls send e-mail and
 * password): the encoder of utils.MIAMd5 under the name the core classes use.
 */
public class Md5Encoder extends MIAMd5 {
}
